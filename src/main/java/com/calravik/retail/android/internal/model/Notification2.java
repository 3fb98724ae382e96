/*
 * Holds one notification definition tied to a region: matching, timing, cooldown, segmentation and
 * display settings. Every field is final except the attributes map and the cached id. getUniqueId
 * builds and caches a semicolon-joined key from regionId and trackingId, plus groupName and
 * priority when both are present; toString uses it. getType classifies the region from
 * triggerProperties and majorId. equals and hashCode use the same set of fields, which leaves out
 * extras, triggerProperties, attributes and cachedId.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.di.StringBuilders;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.util.Option;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Notification2 {
    public final String regionId;
    public final Option<String> trackingId;
    public final Option<GeoPoint> location;
    /**
     * Null until getUniqueId first runs. After that it holds the computed id, which is never
     * recomputed.
     */
    public String cachedId;

    /**
     * Whether majorId is present helps getType tell a beacon region from a geofence.
     */
    public final Option<Integer> majorId;
    public final Option<Integer> minorId;
    public final String message;
    public final List<Timespan> timespans;
    public final String data;
    public final String regionLabel;
    public final Option<Integer> matchRange;
    public final boolean triggerOnExit;
    public final int dwellingMinutes;
    public final List<Cooldown> cooldownGroups;
    public final boolean landingPageNotification;
    public final boolean geotrigger;
    public final boolean appLinkNotification;
    public final boolean contextual;
    public final List<String> segmentationIds;
    public final List<SegmentationProperty> segmentationProperties;
    public final int version;
    public final Option<String> groupName;
    public final Option<Integer> priority;
    public final Map<String, String> extras;
    public final Map<String, String> triggerProperties;
    public final boolean polygon;

    /**
     * The only map this class creates itself. It starts empty and is filled through getAttributes.
     */
    public Map<String, String> attributes;

    /**
     * Only location is null-checked here. trackingId, groupName, priority, majorId, matchRange and
     * triggerProperties are also dereferenced later, by getUniqueId, getType or hashCode, so they
     * must be non-null Options or maps, though the Options may be empty.
     */
    public Notification2(String regionId, Option<String> trackingId, Option<GeoPoint> location, Option<Integer> majorId, Option<Integer> minorId, String message, List<Timespan> timespans, String data, String regionLabel, Option<Integer> matchRange, boolean triggerOnExit, int dwellingMinutes, List<Cooldown> cooldownGroups, boolean landingPageNotification, boolean geotrigger, boolean appLinkNotification, boolean contextual, List<String> segmentationIds, List<SegmentationProperty> segmentationProperties, int version, Option<String> groupName, Option<Integer> priority, Map<String, String> extras, Map<String, String> triggerProperties, boolean polygon) {
        Preconditions.requireNonNull(location);
        this.regionId = regionId;
        this.trackingId = trackingId;
        this.location = location;
        this.majorId = majorId;
        this.minorId = minorId;
        this.message = message;
        this.timespans = timespans;
        this.data = data;
        this.regionLabel = regionLabel;
        this.matchRange = matchRange;
        this.triggerOnExit = triggerOnExit;
        this.dwellingMinutes = dwellingMinutes;
        this.cooldownGroups = cooldownGroups;
        this.landingPageNotification = landingPageNotification;
        this.geotrigger = geotrigger;
        this.appLinkNotification = appLinkNotification;
        this.contextual = contextual;
        this.segmentationIds = segmentationIds;
        this.segmentationProperties = segmentationProperties;
        this.version = version;
        this.groupName = groupName;
        this.priority = priority;
        this.extras = extras;
        this.triggerProperties = triggerProperties;
        this.polygon = polygon;
        // A fresh empty HashMap each time, so two instances never share attributes.
        this.attributes = new HashMap<String, String>();
    }

    public final String getRegionId() {
        return regionId;
    }

    public final Map<String, String> getExtras() {
        return extras;
    }

    public final int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public final Option<String> getGroupName() {
        return groupName;
    }

    /**
     * regionId "r1" with trackingId "t9" gives "r1;t9". An empty trackingId is replaced by the
     * fixed string of zeros.
     */
    public final String buildBaseId() {
        return regionId + ";" + trackingId.getOrElse("00000000000000000000000000000000");
    }

    /**
     * Caching is safe because every input is a final field. With regionId "r1", trackingId "t9",
     * groupName "promo" and priority 3, the id is "r1;t9;promo;3".
     */
    public final String getUniqueId() {
        if (cachedId == null) {
            // Both groupName and priority are needed. If either is empty, the id falls back to
            // buildBaseId, so a group without a priority gives just "r1;t9".
            if (groupName.isEmpty() || priority.isEmpty()) {
                cachedId = buildBaseId();
            } else {
                cachedId = regionId + ";" + trackingId.getOrElse("00000000000000000000000000000000") + ";"
                        + groupName.get() + ";" + priority.get();
            }
        }

        return cachedId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Notification2 that = (Notification2) o;

        // Primitive fields are compared first, then the reference fields with null-safe checks.
        if (version != that.version) return false;
        if (triggerOnExit != that.triggerOnExit) return false;
        if (dwellingMinutes != that.dwellingMinutes) return false;
        if (landingPageNotification != that.landingPageNotification) return false;
        if (appLinkNotification != that.appLinkNotification) return false;
        if (geotrigger != that.geotrigger) return false;
        if (contextual != that.contextual) return false;
        if (regionId != null ? !regionId.equals(that.regionId) : that.regionId != null)
            return false;
        if (trackingId != null ? !trackingId.equals(that.trackingId) : that.trackingId != null)
            return false;
        if (matchRange != null ? !matchRange.equals(that.matchRange) : that.matchRange != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (timespans != null ? !timespans.equals(that.timespans) : that.timespans != null)
            return false;
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        if (regionLabel != null ? !regionLabel.equals(that.regionLabel) : that.regionLabel != null)
            return false;
        if (cooldownGroups != null ? !cooldownGroups.equals(that.cooldownGroups) : that.cooldownGroups != null)
            return false;
        if (segmentationIds != null ? !segmentationIds.equals(that.segmentationIds) : that.segmentationIds != null)
            return false;
        if (segmentationProperties != null ? !segmentationProperties.equals(that.segmentationProperties) : that.segmentationProperties != null)
            return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        if (majorId != null ? !majorId.equals(that.majorId) : that.majorId != null) return false;
        if (minorId != null ? !minorId.equals(that.minorId) : that.minorId != null) return false;
        if (groupName != null ? !groupName.equals(that.groupName) : that.groupName != null)
            return false;
        if (polygon != that.polygon) return false;
        return priority != null ? priority.equals(that.priority) : that.priority == null;

    }

    public final Option<GeoPoint> getLocation() {
        return location;
    }

    /**
     * Returns the map held by this object, so entries put through it stay on this notification.
     */
    public final Map<String, String> getAttributes() {
        return this.attributes;
    }

    public final Option<Integer> getMatchRange() {
        return matchRange;
    }

    public final String getMessage() {
        return message;
    }

    public final Option<String> getTrackingId() {
        return trackingId;
    }

    public final String getRegionLabel() {
        return regionLabel;
    }

    /**
     * The checks run in order, so a non-empty triggerProperties gives EXTERNAL even when majorId
     * is set. Only with no trigger properties and no majorId is the result GEOFENCE.
     */
    public final RegionType getType() {
        if (!triggerProperties.isEmpty()) return RegionType.EXTERNAL;
        if (majorId.isDefined()) return RegionType.BEACON;
        return RegionType.GEOFENCE;
    }


    public final boolean isTriggerOnExit() {
        return triggerOnExit;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, covering the same fields as
        // equals.
        int result = regionId != null ? regionId.hashCode() : 0;
        result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
        result = 31 * result + version;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (timespans != null ? timespans.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (regionLabel != null ? regionLabel.hashCode() : 0);
        // Adds the contained value, so an empty matchRange contributes 0, the same as a range of
        // 0.
        result = 31 * result + matchRange.getOrElse(0);
        result = 31 * result + (triggerOnExit ? 1 : 0);
        result = 31 * result + dwellingMinutes;
        result = 31 * result + (cooldownGroups != null ? cooldownGroups.hashCode() : 0);
        result = 31 * result + (landingPageNotification ? 1 : 0);
        result = 31 * result + (appLinkNotification ? 1 : 0);
        result = 31 * result + (geotrigger ? 1 : 0);
        result = 31 * result + (contextual ? 1 : 0);
        result = 31 * result + (segmentationIds != null ? segmentationIds.hashCode() : 0);
        result = 31 * result + (segmentationProperties != null ? segmentationProperties.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (majorId != null ? majorId.hashCode() : 0);
        result = 31 * result + (minorId != null ? minorId.hashCode() : 0);
        result = 31 * result + (groupName != null ? groupName.hashCode() : 0);
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        result = 31 * result + (polygon ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Calls getUniqueId, so printing a notification also fills cachedId.
        final StringBuilder sb = StringBuilders.newStringBuilder("Notification{");
        sb.append("id='").append(getUniqueId()).append('\'');
        sb.append(", location=").append(Formatting.formatOption(location));
        sb.append(", majorId=").append(Formatting.formatOption(majorId));
        sb.append(", minorId=").append(Formatting.formatOption(minorId));
        sb.append(", message='").append(message).append('\'');
        sb.append(", timespans=").append(Formatting.formatCollection(timespans));
        sb.append(", data='").append(data).append('\'');
        sb.append(", regionLabel='").append(regionLabel).append('\'');
        sb.append(", matchRange='").append(Formatting.formatOption(matchRange)).append('\'');
        sb.append(", triggerOnExit='").append(triggerOnExit).append('\'');
        sb.append(", dwellingMinutes='").append(dwellingMinutes).append('\'');
        sb.append(", cooldownGroups='").append(Formatting.formatCollection(cooldownGroups)).append('\'');
        sb.append(", landingPageNotification='").append(landingPageNotification).append('\'');
        sb.append(", geotrigger='").append(geotrigger).append('\'');
        sb.append(", isAppLinkNotification='").append(appLinkNotification).append('\'');
        sb.append(", isContextualPage ='").append(contextual).append('\'');
        sb.append(", segmentationIds='").append(Formatting.formatCollection(segmentationIds)).append('\'');
        sb.append(", segmentationProperties='").append(Formatting.formatCollection(segmentationProperties)).append('\'');
        sb.append(", triggerProperties='").append(Formatting.formatMap(triggerProperties)).append('\'');
        sb.append(", isPolygon='").append(polygon).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
