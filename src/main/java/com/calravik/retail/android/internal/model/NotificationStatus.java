/*
 * Builds a flat snapshot of one notification for display: a shortened name, its rounded distance,
 * trigger type, reason and coordinates. The first constructor derives these from a Notification2.
 * The second takes them ready-made, with the coordinates as text. distance, lastReceived and
 * reason can be changed after construction, and equals and hashCode include them. A status whose
 * fields change while it sits in a hash-based collection can therefore no longer be found there.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.TemplateEngine;
import com.calravik.retail.android.internal.util.Option;

public final class NotificationStatus {

	public final String id;
	public final String geofenceName;
	public Integer distance;
	public final RegionType regionType;
	public final String message;
	public final Option<String> regionId;
	public final String campaignId;
	public final String experimentId;
	public final String triggerType;
	public String lastReceived;
	public final int matchRun;
	public final Option<Integer> matchRange;
	public final Double latitude;
	public final Double longitude;
	public String reason;

	/**
	 * The distance is rounded half up before it is stored, so 12.5 gives 13 and 12.4 gives 12. A
	 * NaN distance rounds to 0, and a null distance throws when it is unboxed.
	 */
	public NotificationStatus(Notification2 notification, Double distanceFromNotificationStatus, String reason) {
		// Placeholders are filled once, here, from the tracking id (empty if absent), the region
		// label, the extras and the attributes. Later changes to the notification do not reach
		// this text.
		String message = TemplateEngine.fillPlaceholders(notification.getMessage(), notification.getTrackingId().getOrElse(""),
				notification.getRegionLabel(), notification.getExtras(), notification.getAttributes());

		this.id = notification.getUniqueId();
		// This is the display name from buildMessage, not the raw region label.
		this.geofenceName = buildMessage(notification);
		this.distance = (int) Math.round(distanceFromNotificationStatus);
		this.regionType = notification.getType();
		this.message = message;
		this.regionId = notification.getTrackingId();
		// Note the mapping: regionId holds the notification's tracking id, and campaignId holds
		// its getRegionId value.
		this.campaignId = notification.getRegionId();
		this.experimentId = notification.getGroupName().getOrElse("");
		// Dwelling takes precedence, so any positive dwell time gives "dwelling" even when the
		// notification also triggers on exit. Otherwise the result is "exit" or "enter".
		this.triggerType = notification.getDwellingMinutes() > 0 ? "dwelling" : (notification.isTriggerOnExit() ? "exit" : "enter");
		this.reason = reason;
		this.matchRange = notification.getMatchRange();
		// This constructor always starts matchRun at 1, and lastReceived stays null until someone
		// assigns it.
		this.matchRun = 1;

		// Without a location both coordinates become NaN. Boxed Double.equals treats NaN as equal
		// to NaN, so two such statuses can still compare equal.
		if (notification.getLocation().isDefined()) {
			this.latitude = notification.getLocation().get().getLatitude();
			this.longitude = notification.getLocation().get().getLongitude();
		} else {
			this.latitude = Double.NaN;
			this.longitude = Double.NaN;
		}
	}

	/**
	 * The coordinates arrive as text and are parsed with Double.valueOf. Unparsable text throws
	 * NumberFormatException, null throws NullPointerException, and "NaN" parses to NaN.
	 */
	public NotificationStatus(String id, String geofenceName, Integer distance, RegionType regionType, String message,
	                          Option<String> regionId, String campaignId, String experimentId, String triggerType,
	                          String reason, int matchRun, Option<Integer> matchRange, String latitude,
	                          String longitude) {
		this.id = id;
		this.geofenceName = geofenceName;
		this.distance = distance;
		this.regionType = regionType;
		this.message = message;
		this.regionId = regionId;
		this.campaignId = campaignId;
		this.experimentId = experimentId;
		this.triggerType = triggerType;
		this.reason = reason;
		this.matchRun = matchRun;
		this.matchRange = matchRange;
		this.latitude = Double.valueOf(latitude);
		this.longitude = Double.valueOf(longitude);
	}

	/**
	 * Falls back from the region label to the message and then to the unique id, treating text
	 * blank by Formatting.isBlank as missing. It reads the label and message fields directly.
	 * Results over 65 chars are cut to 65 plus an ellipsis, so a 70-char label yields 66 chars.
	 */
	public final String buildMessage(Notification2 notification) {
		String message = notification.regionLabel;
		if (Formatting.isBlank(message)) {
			message = notification.message;
		}
		if (Formatting.isBlank(message)) {
			message = notification.getUniqueId();
		}
		if (message.length() > 65) {
			message = message.substring(0, 65) + "\u2026";
		}
		return message;
	}

	@Override
	public String toString() {
		// An absent regionId prints as a run of zeros, and matchRange is printed through
		// Formatting.formatOption.
		return "NotificationStatus{" +
				"id='" + id + '\'' +
				", geofenceName='" + geofenceName + '\'' +
				", distance=" + distance +
				", regionType='" + regionType + '\'' +
				", message='" + message + '\'' +
				", regionId='" + regionId.getOrElse("00000000000000000000000000000000") + '\'' +
				", campaignId='" + campaignId + '\'' +
				", experimentId='" + experimentId + '\'' +
				", triggerType='" + triggerType + '\'' +
				", lastReceived='" + lastReceived + '\'' +
				", reason='" + reason + '\'' +
				", matchRun=" + matchRun +
				", matchRange=" + Formatting.formatOption(matchRange) +
				", latitude=" + latitude +
				", longitude=" + longitude +
				'}';
	}

	/**
	 * Every field takes part, including the mutable distance, lastReceived and reason, and each
	 * comparison tolerates nulls on both sides.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		NotificationStatus that = (NotificationStatus) o;

		if (matchRun != that.matchRun) return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (geofenceName != null ? !geofenceName.equals(that.geofenceName) : that.geofenceName != null) return false;
		if (distance != null ? !distance.equals(that.distance) : that.distance != null) return false;
		if (regionType != null ? !regionType.equals(that.regionType) : that.regionType != null) return false;
		if (message != null ? !message.equals(that.message) : that.message != null) return false;
		if (regionId != null ? !regionId.equals(that.regionId) : that.regionId != null) return false;
		if (campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null) return false;
		if (experimentId != null ? !experimentId.equals(that.experimentId) : that.experimentId != null) return false;
		if (triggerType != null ? !triggerType.equals(that.triggerType) : that.triggerType != null) return false;
		if (lastReceived != null ? !lastReceived.equals(that.lastReceived) : that.lastReceived != null) return false;
		if (reason != null ? !reason.equals(that.reason) : that.reason != null) return false;
		if (matchRange != null ? !matchRange.equals(that.matchRange) : that.matchRange != null) return false;
		if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null) return false;
		return longitude != null ? longitude.equals(that.longitude) : that.longitude == null;
	}

	/**
	 * Hashes the same fields that equals compares, so equal statuses always get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (geofenceName != null ? geofenceName.hashCode() : 0);
		result = 31 * result + (distance != null ? distance.hashCode() : 0);
		result = 31 * result + (regionType != null ? regionType.hashCode() : 0);
		result = 31 * result + (message != null ? message.hashCode() : 0);
		result = 31 * result + (regionId != null ? regionId.hashCode() : 0);
		result = 31 * result + (campaignId != null ? campaignId.hashCode() : 0);
		result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
		result = 31 * result + (triggerType != null ? triggerType.hashCode() : 0);
		result = 31 * result + (lastReceived != null ? lastReceived.hashCode() : 0);
		result = 31 * result + (reason != null ? reason.hashCode() : 0);
		result = 31 * result + (matchRange != null ? matchRange.hashCode() : 0);
		result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
		result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
		// matchRun is a primitive, so it is mixed in directly with no null check.
		result = 31 * result + matchRun;
		return result;
	}
}
