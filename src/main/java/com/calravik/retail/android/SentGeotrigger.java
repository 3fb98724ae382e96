/*
 * SentGeotrigger is an immutable history record of a geotrigger the SDK handed out, passed between
 * components as a Parcelable. The Parcel constructor forwards to the public constructor with reads
 * as arguments. Java evaluates arguments left to right, so the argument order is the read order
 * and must match writeToParcel exactly. Both maps go through BaseTrigger.readMap and writeMap.
 * Here triggerProperties comes before dwellingMinutes, the reverse of SentNotification, so the two
 * layouts are not interchangeable.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A geotrigger the SDK has handed out, as recorded in the sent-geotrigger history. dateOpened
 * (the time it was handled) is -1 while it has not been handled.
 */
public final class SentGeotrigger implements Parcelable {
    public final String campaignId;
    public final String regionId;
    public final String matchId;
    public final String name;
    public final String data;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final int matchRange;
    public final String regionType;
    public final String trigger;
    public final Map<String, String> triggerProperties;
    public final int dwellingMinutes;
    public final long dateSent;
    public final long dateOpened;
    /**
     * The maps are stored as given, not copied, so whoever built the record still shares them.
     */
    public final Map<String, String> matchPayload;

    public SentGeotrigger(String campaignId, String regionId, String matchId, String name,
                          String data, double geofenceLatitude, double geofenceLongitude,
                          int matchRange, String regionType, String trigger,
                          Map<String, String> triggerProperties, int dwellingMinutes,
                          long dateSent, long dateOpened, Map<String, String> matchPayload) {
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.matchId = matchId;
        this.name = name;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.regionType = regionType;
        this.trigger = trigger;
        this.triggerProperties = triggerProperties;
        this.dwellingMinutes = dwellingMinutes;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
        this.matchPayload = matchPayload;
    }

    SentGeotrigger(Parcel in) {
        // Reads run left to right: five strings, two doubles, an int, two strings, a map, an int,
        // two longs and a map. Any reordering here or in writeToParcel without the other corrupts
        // every later field.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readString(),
                BaseTrigger.readMap(in), in.readInt(), in.readLong(), in.readLong(),
                BaseTrigger.readMap(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(campaignId);
        dest.writeString(regionId);
        dest.writeString(matchId);
        dest.writeString(name);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeInt(matchRange);
        dest.writeString(regionType);
        dest.writeString(trigger);
        // The trigger properties map is written between trigger and dwellingMinutes, mirroring the
        // read order in the Parcel constructor.
        BaseTrigger.writeMap(dest, triggerProperties);
        dest.writeInt(dwellingMinutes);
        dest.writeLong(dateSent);
        dest.writeLong(dateOpened);
        BaseTrigger.writeMap(dest, matchPayload);
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<SentGeotrigger> CREATOR =
            new Parcelable.Creator<SentGeotrigger>() {
                @Override
                public SentGeotrigger createFromParcel(Parcel in) {
                    return new SentGeotrigger(in);
                }

                @Override
                public SentGeotrigger[] newArray(int size) {
                    return new SentGeotrigger[size];
                }
            };

    @Override
    public String toString() {
        // Only the ids, name and the two dates are printed; coordinates, data and the maps are
        // left out.
        return "SentGeotrigger{matchId=" + matchId + ", campaignId=" + campaignId
                + ", name=" + name + ", dateSent=" + dateSent + ", dateOpened=" + dateOpened + "}";
    }
}
