/*
 * An analytics event that can be parcelled between components. Its identity rests on the id alone,
 * and the time travels as epoch milliseconds. The extras use the map encoding shared with
 * BaseTrigger, so both sides read and write in the order id, type, time, extras.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An analytics event: a type, the time it happened and string extras. New events get a random
 * id, which is also their local id on the server.
 */
public final class Event implements Parcelable {
    private final String id;
    private final String type;
    private final Date time;
    private final Map<String, String> extra;

    public Event(String type, Date time, Map<String, String> extra) {
        // Each call draws a new UUID, so two events built from identical type, time and extras are
        // still unequal.
        this(UUID.randomUUID().toString(), type, time, extra);
    }

    public Event(String id, String type, Date time, Map<String, String> extra) {
        this.id = id;
        this.type = type;
        this.time = time;
        // A null map becomes an empty mutable map, so getExtra does not return null; this also
        // covers a parcel whose map was written as -1.
        this.extra = extra != null ? extra : new HashMap<String, String>();
    }

    Event(Parcel in) {
        this(in.readString(), in.readString(), new Date(in.readLong()), BaseTrigger.readMap(in));
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        // time must be non-null; only its milliseconds are kept, which is all a Date holds.
        dest.writeLong(time.getTime());
        BaseTrigger.writeMap(dest, extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;
        return id.equals(((Event) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Event{id=" + id + ", type=" + type + ", time=" + time + ", extra=" + extra + "}";
    }
}
