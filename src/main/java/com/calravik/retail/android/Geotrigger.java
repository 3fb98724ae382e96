/*
 * Geotrigger carries one matched geotrigger campaign to the app's handler. Factory.create builds
 * it from a Notification2 row; a missing location becomes NaN, a missing match range -1 and a
 * missing tracking id the empty string. Instances cross process and component boundaries as
 * Parcelables: writeToParcel writes the BaseTrigger fields through writeBase and then this class's
 * four fields, and the Parcel constructor reads them back in that same order, so the two must
 * always change together. Equality and hashing look only at internalId, geotriggerId and matchId.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.helpers.Flagged;
import com.calravik.retail.android.internal.model.Notification2;

import java.util.HashMap;
import java.util.Map;

/**
 * A matched geotrigger campaign, handed to the app's geotrigger handler instead of being shown.
 */
public final class Geotrigger extends BaseTrigger {

    /** Builds Geotriggers out of matched campaign rows. */
    public static final Factory FACTORY = new Factory();

    public final String geotriggerId;
    public final String name;
    public final int matchRange;
    public final Map<String, String> triggerProperties;

    Geotrigger(String campaignId, String geotriggerId, String matchId, String name, String data,
               double geofenceLatitude, double geofenceLongitude, int matchRange, String trigger,
               int dwellingMinutes, String regionType, String regionId,
               Map<String, String> triggerProperties, Map<String, String> matchPayload,
               int internalId) {
        super(campaignId, matchId, data, geofenceLatitude, geofenceLongitude, trigger,
                dwellingMinutes, regionType, regionId, matchPayload, internalId);
        this.geotriggerId = geotriggerId;
        this.name = name;
        this.matchRange = matchRange;
        // A null map is replaced by an empty one, so a Geotrigger built through this constructor
        // never exposes null trigger properties.
        this.triggerProperties = triggerProperties != null ? triggerProperties : new HashMap<String, String>();
    }

    Geotrigger(Parcel in) {
        // The superclass fields are read first because writeToParcel writes them first through
        // writeBase. Reading a field out of turn would shift every later value.
        super(in);
        geotriggerId = in.readString();
        name = in.readString();
        matchRange = in.readInt();
        triggerProperties = readMap(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay the first write, because the Parcel constructor starts with super(in)
        // before it reads this class's own fields.
        writeBase(dest);
        dest.writeString(geotriggerId);
        dest.writeString(name);
        dest.writeInt(matchRange);
        writeMap(dest, triggerProperties);
    }

    public static final Parcelable.Creator<Geotrigger> CREATOR = new Parcelable.Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            return new Geotrigger(in);
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };

    @Override
    public String getId() {
        return geotriggerId;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getMatchRange() {
        return matchRange;
    }

    @Override
    public Map<String, String> getTriggerProperties() {
        return triggerProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Geotrigger)) return false;
        Geotrigger that = (Geotrigger) o;
        // Name, data, coordinates and the maps are ignored, so two geotriggers with the same ids
        // and internalId compare equal even when their payloads differ.
        return internalId == that.internalId
                && same(geotriggerId, that.geotriggerId)
                && same(matchId, that.matchId);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same three fields as equals, so equal objects hash alike.
        // Example: with both ids null the result is 31 * (31 * 0 + 0) + internalId, which is just
        // internalId.
        int result = geotriggerId != null ? geotriggerId.hashCode() : 0;
        result = 31 * result + (matchId != null ? matchId.hashCode() : 0);
        return 31 * result + internalId;
    }

    @Override
    public String toString() {
        return "Geotrigger{id=" + geotriggerId + ", matchId=" + matchId + ", name=" + name
                + ", data=" + data + ", trigger=" + trigger + ", regionType=" + regionType
                + ", regionId=" + regionId + "}";
    }

    /** Turns a matched geotrigger campaign row into a Geotrigger. */
    public static final class Factory implements Flagged {

        public Geotrigger create(Notification2 n, String matchId) {
            // NaN marks an absent geofence centre; callers can test for it with Double.isNaN.
            double latitude = Double.NaN;
            double longitude = Double.NaN;
            if (n.location.isDefined()) {
                latitude = n.location.get().latitude;
                longitude = n.location.get().longitude;
            }
            // The mapping is positional. regionId becomes campaignId, getUniqueId() becomes
            // geotriggerId, message becomes name, trackingId becomes regionId and version becomes
            // internalId. Both maps are copied into new HashMaps, so later changes to the row do
            // not reach the Geotrigger.
            return new Geotrigger(
                    n.regionId,
                    n.getUniqueId(),
                    matchId,
                    n.message,
                    n.data,
                    latitude,
                    longitude,
                    n.matchRange.getOrElse(-1),
                    FilterableNotification.triggerOf(n),
                    n.dwellingMinutes,
                    n.getType().label,
                    n.trackingId.getOrElse(""),
                    new HashMap<String, String>(n.triggerProperties),
                    new HashMap<String, String>(n.attributes),
                    n.version);
        }
    }
}
