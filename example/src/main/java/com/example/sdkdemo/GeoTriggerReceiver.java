/*
 * Turns point's zone broadcasts into entries in the app's event log. Each intent is checked for
 * three extras on its own (a zone list, an entry event and an exit event), so one broadcast can
 * give from zero to three records, and an absent extra is skipped.
 */
package com.example.sdkdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import au.com.melmeren.point.net.engine.ZoneEntryEvent;
import au.com.melmeren.point.net.engine.ZoneExitEvent;
import au.com.melmeren.point.net.engine.ZoneInfo;

/** point's zone updates, entries and exits (action io.bluedot.point.GEOTRIGGER). */
public class GeoTriggerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<ZoneInfo> zones = intent.getParcelableArrayListExtra("zoneInfo");
        if (zones != null) {
            StringBuilder names = new StringBuilder();
            for (ZoneInfo zone : zones) {
                // The separator goes only before the second and later names: zones A and B give
                // "A, B".
                names.append(names.length() == 0 ? "" : ", ").append(zone.getZoneName());
            }
            // An empty list still records, as "zones updated: 0 []".
            ExampleApp.record("point: zones updated: " + zones.size() + " [" + names + "]");
        }
        ZoneEntryEvent entry = intent.getParcelableExtra("zoneEntry");
        if (entry != null) {
            ExampleApp.record("point: entered zone " + entry.getZoneInfo().getZoneName()
                    + " (fence " + entry.getFenceInfo().getName() + ")");
        }
        ZoneExitEvent exit = intent.getParcelableExtra("zoneExit");
        if (exit != null) {
            ExampleApp.record("point: left zone " + exit.getZoneInfo().getZoneName());
        }
    }
}
