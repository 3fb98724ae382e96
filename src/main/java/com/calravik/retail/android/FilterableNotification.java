/*
 * Extends the common trigger with the notification's display fields and parcels them after the
 * base block. writeToParcel calls writeBase first and the Parcel constructor calls super(in)
 * first; both then handle the subclass fields in one fixed order, ending with the optional app
 * notification. The nested Factory turns a Notification2 row into an instance: it chooses the
 * coordinates, handler type and trigger name, and copies the row's three maps. Equality and
 * hashing use only internalId, notificationId and matchId, so two instances that differ in message
 * or payload but share these three are equal.
 */
package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.helpers.Tagged;
import com.calravik.retail.android.internal.model.Notification2;

import java.util.HashMap;
import java.util.Map;

/**
 * A notification the SDK is about to show. It is handed to the app's notification filter, which
 * may drop it or supply its own {@link #notification}, and it travels with the click back to the
 * SDK.
 */
public final class FilterableNotification extends BaseTrigger {

    /** Builds FilterableNotifications out of matched campaign rows. */
    public static final Factory FACTORY = new Factory();

    /**
     * Returned by getId; the factory fills it from the row's unique id.
     */
    public final String notificationId;
    public final String experimentId;
    public final int experimentMessageNumber;
    public final String message;
    /**
     * Doubles as the match range; the factory stores -1 when the row has no match range.
     */
    public final int geofenceRadius;
    public final String handlerType;
    public final int notificationSmallIcon;
    public final int notificationAccentColor;
    public final String regionName;
    /**
     * Exposed as the trigger properties; the factory fills it from the row's triggerProperties,
     * while the row's attributes go to matchPayload and its extras to customRegionFields.
     */
    public final Map<String, String> regionPayload;
    public final Map<String, String> customRegionFields;
    public final String activity;
    /** A notification supplied by the app; when set it is posted instead of the default one. */
    public Notification notification;

    public FilterableNotification(String campaignId, String notificationId, String experimentId,
                                  int experimentMessageNumber, String matchId, String message,
                                  String data, double geofenceLatitude, double geofenceLongitude,
                                  int geofenceRadius, String handlerType, String trigger,
                                  int dwellingMinutes, int notificationSmallIcon,
                                  int notificationAccentColor, String regionType, String regionName,
                                  String regionId, Map<String, String> regionPayload,
                                  Map<String, String> matchPayload,
                                  Map<String, String> customRegionFields, String activity) {
        // Instances built here carry internalId 0, which takes part in equals and hashCode.
        this(campaignId, notificationId, experimentId, experimentMessageNumber, matchId, message,
                data, geofenceLatitude, geofenceLongitude, geofenceRadius, handlerType, trigger,
                dwellingMinutes, notificationSmallIcon, notificationAccentColor, regionType,
                regionName, regionId, regionPayload, matchPayload, customRegionFields, activity, 0);
    }

    FilterableNotification(String campaignId, String notificationId, String experimentId,
                           int experimentMessageNumber, String matchId, String message,
                           String data, double geofenceLatitude, double geofenceLongitude,
                           int geofenceRadius, String handlerType, String trigger,
                           int dwellingMinutes, int notificationSmallIcon,
                           int notificationAccentColor, String regionType, String regionName,
                           String regionId, Map<String, String> regionPayload,
                           Map<String, String> matchPayload,
                           Map<String, String> customRegionFields, String activity, int internalId) {
        super(campaignId, matchId, data, geofenceLatitude, geofenceLongitude, trigger,
                dwellingMinutes, regionType, regionId, matchPayload, internalId);
        this.notificationId = notificationId;
        this.experimentId = experimentId;
        this.experimentMessageNumber = experimentMessageNumber;
        this.message = message;
        this.geofenceRadius = geofenceRadius;
        this.handlerType = handlerType;
        this.notificationSmallIcon = notificationSmallIcon;
        this.notificationAccentColor = notificationAccentColor;
        this.regionName = regionName;
        // Null maps are swapped for empty ones, so instances from these constructors never return
        // null from the map getters.
        this.regionPayload = regionPayload != null ? regionPayload : new HashMap<String, String>();
        this.customRegionFields = customRegionFields != null ? customRegionFields : new HashMap<String, String>();
        this.activity = activity;
    }

    FilterableNotification(Parcel in) {
        // super(in) must come first, since the base block comes before these fields in the parcel;
        // each read below must stay at the same position as its write in writeToParcel, or every
        // later field is read from the wrong offset.
        super(in);
        notificationId = in.readString();
        experimentId = in.readString();
        experimentMessageNumber = in.readInt();
        message = in.readString();
        geofenceRadius = in.readInt();
        handlerType = in.readString();
        notificationSmallIcon = in.readInt();
        notificationAccentColor = in.readInt();
        regionName = in.readString();
        regionPayload = readMap(in);
        customRegionFields = readMap(in);
        activity = in.readString();
        // Written last and null when the app supplied none; Parcel writes a null marker for it,
        // and reading it back returns null.
        notification = in.readParcelable(Notification.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base block goes first, mirroring super(in) in the Parcel constructor.
        writeBase(dest);
        dest.writeString(notificationId);
        dest.writeString(experimentId);
        dest.writeInt(experimentMessageNumber);
        dest.writeString(message);
        dest.writeInt(geofenceRadius);
        dest.writeString(handlerType);
        dest.writeInt(notificationSmallIcon);
        dest.writeInt(notificationAccentColor);
        dest.writeString(regionName);
        writeMap(dest, regionPayload);
        writeMap(dest, customRegionFields);
        dest.writeString(activity);
        // flags are passed on to the nested parcelable write.
        dest.writeParcelable(notification, flags);
    }

    public static final Parcelable.Creator<FilterableNotification> CREATOR =
            new Parcelable.Creator<FilterableNotification>() {
                @Override
                public FilterableNotification createFromParcel(Parcel in) {
                    return new FilterableNotification(in);
                }

                @Override
                public FilterableNotification[] newArray(int size) {
                    return new FilterableNotification[size];
                }
            };

    @Override
    public String getId() {
        return notificationId;
    }

    @Override
    public int getMatchRange() {
        return geofenceRadius;
    }

    @Override
    public Map<String, String> getTriggerProperties() {
        return regionPayload;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public int getExperimentMessageNumber() {
        return experimentMessageNumber;
    }

    public String getMessage() {
        return message;
    }

    public String getHandlerType() {
        return handlerType;
    }

    /** Resource id of the small icon, 0 for the default. */
    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public int getNotificationAccentColor() {
        return notificationAccentColor;
    }

    public Map<String, String> getCustomRegionFields() {
        return customRegionFields;
    }

    /** Class name of the activity opened on a click, or null. */
    public String getActivity() {
        return activity;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FilterableNotification)) return false;
        FilterableNotification that = (FilterableNotification) o;
        // Only these three fields count; hashCode uses the same three, so equal instances hash
        // alike.
        return internalId == that.internalId
                && same(notificationId, that.notificationId)
                && same(matchId, that.matchId);
    }

    @Override
    public int hashCode() {
        // For a null notificationId, a null matchId and internalId 7, the result is (0*31+0)*31+7
        // = 7.
        int result = notificationId != null ? notificationId.hashCode() : 0;
        result = 31 * result + (matchId != null ? matchId.hashCode() : 0);
        return 31 * result + internalId;
    }

    @Override
    public String toString() {
        return "FilterableNotification{id=" + notificationId + ", matchId=" + matchId
                + ", message=" + message + ", data=" + data + ", trigger=" + trigger
                + ", regionType=" + regionType + ", regionId=" + regionId + "}";
    }

    /**
     * Turns a matched campaign row into a FilterableNotification. The icon, colour and activity
     * come from the stored settings.
     */
    public static final class Factory implements Tagged {

        /**
         * Builds one notification from a row; the caller supplies the match id and the display
         * settings, which are passed through unchanged.
         */
        public FilterableNotification create(Notification2 n, String matchId, int smallIcon,
                                             int accentColor, String activity) {
            // Coordinates stay NaN when the row has no location; since NaN never equals itself,
            // test them with Double.isNaN.
            double latitude = Double.NaN;
            double longitude = Double.NaN;
            // get() is called only after isDefined confirms a value.
            if (n.location.isDefined()) {
                latitude = n.location.get().latitude;
                longitude = n.location.get().longitude;
            }
            // Checked in order, so the first true flag wins: a row that is both a landing page and
            // an app link gets landingPage, and a row with none of the three flags gets default.
            String handlerType;
            if (n.landingPageNotification) {
                handlerType = "landingPage";
            } else if (n.appLinkNotification) {
                handlerType = "appLink";
            } else if (n.contextual) {
                handlerType = "contextualPage";
            } else {
                handlerType = "default";
            }
            // Arguments go by position: regionId becomes campaignId, the unique id becomes
            // notificationId, groupName becomes the experiment id (null if undefined), priority
            // becomes the message number (0 if undefined), trackingId becomes the region id (empty
            // if undefined) and version becomes the internalId. The three maps are copied, so
            // later changes to the row's maps do not reach this notification.
            return new FilterableNotification(
                    n.regionId,
                    n.getUniqueId(),
                    n.groupName.getOrElse(null),
                    n.priority.getOrElse(0),
                    matchId,
                    n.message,
                    n.data,
                    latitude,
                    longitude,
                    n.matchRange.getOrElse(-1),
                    handlerType,
                    triggerOf(n),
                    n.dwellingMinutes,
                    smallIcon,
                    accentColor,
                    n.getType().label,
                    n.regionLabel,
                    n.trackingId.getOrElse(""),
                    new HashMap<String, String>(n.triggerProperties),
                    new HashMap<String, String>(n.attributes),
                    new HashMap<String, String>(n.extras),
                    activity,
                    n.version);
        }
    }

    /** Same naming as the notification status: dwelling first, then exit or enter. */
    static String triggerOf(Notification2 n) {
        // Dwelling takes priority: dwellingMinutes 5 with triggerOnExit true gives dwelling, 0
        // with triggerOnExit true gives exit, and 0 with it false gives enter.
        return n.dwellingMinutes > 0 ? "dwelling" : (n.triggerOnExit ? "exit" : "enter");
    }
}
