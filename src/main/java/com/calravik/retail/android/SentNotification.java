/*
 * SentNotification is an immutable history record of a shown notification, passed between
 * components as a Parcelable. The Parcel constructor forwards its reads to the public constructor.
 * Arguments are evaluated left to right, so the order of reads must match the order of writes in
 * writeToParcel field for field. It differs from SentGeotrigger by an extra handlerType string
 * after matchRange and by writing dwellingMinutes before triggerProperties. The two records
 * therefore share no parcel layout.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A notification the SDK has shown, as recorded in the sent-notification history. dateOpened is
 * -1 while it has not been opened.
 */
public final class SentNotification implements Parcelable {
    public final String campaignId;
    public final String regionId;
    public final String matchId;
    public final String message;
    public final String data;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final int matchRange;
    public final String handlerType;
    public final String regionType;
    public final String trigger;
    public final int dwellingMinutes;
    public final Map<String, String> triggerProperties;
    public final long dateSent;
    public final long dateOpened;
    /**
     * Map fields keep the references passed in; nothing is copied, so changes made through the
     * caller's maps show here.
     */
    public final Map<String, String> matchPayload;

    public SentNotification(String campaignId, String regionId, String matchId, String message,
                            String data, double geofenceLatitude, double geofenceLongitude,
                            int matchRange, String handlerType, String regionType, String trigger,
                            int dwellingMinutes, Map<String, String> triggerProperties,
                            long dateSent, long dateOpened, Map<String, String> matchPayload) {
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.handlerType = handlerType;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.triggerProperties = triggerProperties;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
        this.matchPayload = matchPayload;
    }

    SentNotification(Parcel in) {
        // The read sequence is five strings, two doubles, an int, three strings, an int, a map,
        // two longs and a map. It is exactly the write sequence, with dwellingMinutes read before
        // the trigger properties.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readString(),
                in.readString(), in.readInt(), BaseTrigger.readMap(in), in.readLong(),
                in.readLong(), BaseTrigger.readMap(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(campaignId);
        dest.writeString(regionId);
        dest.writeString(matchId);
        dest.writeString(message);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeInt(matchRange);
        // handlerType is written right after matchRange; the Parcel constructor reads it as the
        // first of the three strings that follow the int.
        dest.writeString(handlerType);
        dest.writeString(regionType);
        dest.writeString(trigger);
        dest.writeInt(dwellingMinutes);
        // Both maps go through BaseTrigger.writeMap, so their wire format is whatever
        // BaseTrigger.readMap expects on the other side.
        BaseTrigger.writeMap(dest, triggerProperties);
        dest.writeLong(dateSent);
        dest.writeLong(dateOpened);
        BaseTrigger.writeMap(dest, matchPayload);
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<SentNotification> CREATOR =
            new Parcelable.Creator<SentNotification>() {
                @Override
                public SentNotification createFromParcel(Parcel in) {
                    return new SentNotification(in);
                }

                @Override
                public SentNotification[] newArray(int size) {
                    return new SentNotification[size];
                }
            };

    @Override
    public String toString() {
        // The printout names the record by matchId and campaignId and adds the message and both
        // dates; data, coordinates and the maps are left out.
        return "SentNotification{matchId=" + matchId + ", campaignId=" + campaignId
                + ", message=" + message + ", dateSent=" + dateSent + ", dateOpened=" + dateOpened + "}";
    }
}
