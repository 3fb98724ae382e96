package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Common part of the triggers handed to the app: {@link FilterableNotification} and
 * {@link Geotrigger}. Both are built from a matched campaign and travel between the SDK and the
 * app's receivers as Parcelables.
 */
public abstract class BaseTrigger implements Parcelable {
    public final String campaignId;
    public final String matchId;
    public final String data;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final String trigger;
    public final int dwellingMinutes;
    public final String regionType;
    public final String regionId;
    public final Map<String, String> matchPayload;
    /** Row id of the campaign notification in the local database. */
    public int internalId;
    /** Set by the app to leave this trigger (and the ones after it) out of the selection. */
    public boolean flagged;

    BaseTrigger(String campaignId, String matchId, String data, double geofenceLatitude,
                double geofenceLongitude, String trigger, int dwellingMinutes, String regionType,
                String regionId, Map<String, String> matchPayload, int internalId) {
        this.campaignId = campaignId;
        this.matchId = matchId;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.regionType = regionType;
        this.regionId = regionId;
        this.matchPayload = matchPayload != null ? matchPayload : new HashMap<String, String>();
        this.internalId = internalId;
    }

    BaseTrigger(Parcel in) {
        campaignId = in.readString();
        matchId = in.readString();
        data = in.readString();
        geofenceLatitude = in.readDouble();
        geofenceLongitude = in.readDouble();
        trigger = in.readString();
        dwellingMinutes = in.readInt();
        regionType = in.readString();
        regionId = in.readString();
        matchPayload = readMap(in);
        internalId = in.readInt();
        flagged = in.readInt() != 0;
    }

    /** Writes the common fields in the order the Parcel constructor reads them. */
    void writeBase(Parcel dest) {
        dest.writeString(campaignId);
        dest.writeString(matchId);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeString(trigger);
        dest.writeInt(dwellingMinutes);
        dest.writeString(regionType);
        dest.writeString(regionId);
        writeMap(dest, matchPayload);
        dest.writeInt(internalId);
        dest.writeInt(flagged ? 1 : 0);
    }

    /** Identifier of the matched campaign in its region. */
    public abstract String getId();

    /** Match range in metres, -1 when unknown. */
    public abstract int getMatchRange();

    public abstract Map<String, String> getTriggerProperties();

    public String getCampaignId() {
        return campaignId;
    }

    /** Unique per delivery; empty lists (nearest notifications) carry null. */
    public String getMatchId() {
        return matchId;
    }

    public String getData() {
        return data;
    }

    /** NaN when the region has no coordinates. */
    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    /** NaN when the region has no coordinates. */
    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    /** "enter", "exit" or "dwelling". */
    public String getTrigger() {
        return trigger;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    /** "geofence", "beacon" or "external". */
    public String getRegionType() {
        return regionType;
    }

    /** Empty when the region has no id. */
    public String getRegionId() {
        return regionId;
    }

    public Map<String, String> getMatchPayload() {
        return matchPayload;
    }

    public int getInternalId() {
        return internalId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static void writeMap(Parcel dest, Map<String, String> map) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    static Map<String, String> readMap(Parcel in) {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>(size);
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }

    static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
