/*
 * Lists the reasons a notification can be held back, each constant carrying the text shown for it.
 * The IN_COOLDOWN_PERIOD and DWELL_SCHEDULED texts hold a %s placeholder that is left unfilled
 * here. Each constant also exposes a date format with the pattern HH:mm:ss MMM d yyyy. messageFor
 * swaps the four geofence enter and exit texts for their beacon wording when the region is a
 * beacon.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.helpers.DateFormats;

import java.text.SimpleDateFormat;

public enum NotificationBlockReason {
	ENTER_NOT_IN_GEOFENCE("Geofence not entered."),
	EXIT_NOT_IN_GEOFENCE("Did not enter geofence so could not exit."),
	EXIT_STILL_IN_GEOFENCE("Still in geofence, not exited yet."),
	ENTER_STILL_IN_GEOFENCE("Notification already received, leave geofence before you can receive it again."),
	ENTER_NOT_IN_BEACON("Beacon not detected."),
	EXIT_NOT_IN_BEACON("Beacon not detected, so could not exit."),
	EXIT_STILL_IN_BEACON("Still in beacon range, not exited yet."),
	ENTER_STILL_IN_BEACON("Notification already received, leave beacon range before you can receive it again."),
	/**
	 * The %s is not filled by this enum; message keeps the raw template.
	 */
	IN_COOLDOWN_PERIOD("In cooldown period - Cooldown period ends at %s."),
	INACCURATE_LOCATION("Notification blocked because the current location accuracy of your device is too low in comparison with the Geofence size. Please check if your wifi is enabled."),
	DWELL_SCHEDULED("Dwell notification scheduled for %s."),
	NO_NOTIFICATION_PERMISSIONS("App has not been granted permission to send notifications - please adjust in Android settings."),
	REJECTED_NOTIFICATION_FILTER("Rejected by Notification filter."),
	SEGMENTATION_FILTERED("Device not in right segment."),
	OUTSIDE_OPENING_HOURS("Notification outside Opening hours/timespans."),
	BEFORE_START_DATE("Before start date."),
	AFTER_END_DATE("After end date."),
	NO_LOCATION_PERMISSION("App has not been granted permission to retrieve the location of the device - please adjust in Android settings."),
	NO_LOCATION_DETERMINED("Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available."),
	NOTIFICATIONS_NOT_LOADED_YET("No locations loaded yet. It might take a couple of hours before new campaigns are loaded on all devices."),
	PUBLIC_TOKEN_NOT_SET("No Public Token set. Ensure the plotconfig.json file is set up correctly."),
	DEBUG_MODE_OFF("This functionality requires debug mode on. Go to plotconfig.json and set \"debug\": true.")
	;

	/**
	 * This is an instance field, so each constant gets its own instance from
	 * DateFormats.formatWith rather than sharing one.
	 */
	public SimpleDateFormat dateFormat = DateFormats.formatWith("HH:mm:ss MMM d yyyy");

	/**
	 * Raw text for the constant, which may still contain a %s placeholder.
	 */
	public String message;

	NotificationBlockReason(String message) {
		this.message = message;
	}

	/**
	 * Return a specific message for different types of regions. For now only the BEACON type has different blocking message
	 */
	public String messageFor(RegionType regionType) {
		// Only ENTER/EXIT_NOT_IN_GEOFENCE and ENTER/EXIT_STILL_IN_GEOFENCE are remapped. For
		// example, ENTER_NOT_IN_GEOFENCE with BEACON returns "Beacon not detected.". A null
		// regionType fails this test, since BEACON.equals(null) is false, and so falls through.
		if (RegionType.BEACON.equals(regionType)) {
			if (this.equals(ENTER_NOT_IN_GEOFENCE)) {
				return ENTER_NOT_IN_BEACON.message;
			}

			if (this.equals(EXIT_NOT_IN_GEOFENCE)) {
				return EXIT_NOT_IN_BEACON.message;
			}

			if (this.equals(EXIT_STILL_IN_GEOFENCE)) {
				return EXIT_STILL_IN_BEACON.message;
			}

			if (this.equals(ENTER_STILL_IN_GEOFENCE)) {
				return ENTER_STILL_IN_BEACON.message;
			}
		}

		// Reached by every non-beacon region, by null, and by each reason that has no beacon
		// variant.
		return message;
	}
}
