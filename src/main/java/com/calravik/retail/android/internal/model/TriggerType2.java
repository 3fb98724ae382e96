/*
 * Lists what started a processing run, each with a short lowercase key; PlotContext keeps one of
 * these per context.
 */
package com.calravik.retail.android.internal.model;

public enum TriggerType2 {
    TRIGGER_SLC("slc"),
    TRIGGER_GEOFENCE("geofence"),
    TRIGGER_BEACON("beacon"),
	TRIGGER_FOREGROUND("foreground"),
	TRIGGER_JOB("job"),
	TRIGGER_ACTION("action"),
	TRIGGER_PUSH("push"),
	TRIGGER_INIT("init"),
	TRIGGER_TRANSITION("transition"),
	TRIGGER_EXTERNAL_REGION("external");

	public final String key;

	TriggerType2(String key) {this.key = key;}
}
