/*
 * Base class for geofence monitors that rebuilds the set of monitored regions from reported
 * locations and notifications. reportLocations builds two regions centred on the device, an inner
 * one and a wider outer one, plus one region per kept notification. It then removes all existing
 * geofences and adds the new list through RemoveGeofencesCallback and MonitorGeofencesCallback.
 * Subclasses supply region creation, add and remove, and intent processing. Broadcasts arrive
 * through a lazily created PendingIntent whose action is the tag, and handle accepts only that
 * action.
 */
package com.calravik.retail.android.internal.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.helpers.GeoDistance;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.monitor.LocationMarker;
import com.calravik.retail.android.internal.monitor.LocationReceiver;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class GeofenceMonitor<RegionType> implements LocationReceiver, ReceiverRegistry {
    public final Context context;
    public LocationMarker listener;
    public PendingIntent pendingIntent;
    public final PermissionChecker settings;
    public final Settings helper;
    public final String tag;

    public GeofenceMonitor(Context context, Settings settings, PermissionChecker permissionChecker, String str) {
        this.context = context;
        this.helper = settings;
        this.settings = permissionChecker;
        this.tag = str;
    }

    @Override
    public final void reportState(LocationMarker locationMarker) {
        this.listener = locationMarker;
    }

    public final PendingIntent getPendingIntent() {
        // Built once and then reused; report cancels it and resets the field, so the next call
        // builds a new one.
        if (this.pendingIntent == null) {
            // FLAG_UPDATE_CURRENT | FLAG_MUTABLE
            this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(this.tag, null, this.context, PlotBroadcastHandler.class), 167772160);
        }
        return this.pendingIntent;
    }

    @Override
    public final void reportLocations(Option<GeoPointWithAccuracy> option, Option<List<Notification2>> option2, Option<List<Notification2>> option3, EntryCallback entryCallback) {
         // Nothing happens unless a location and both notification lists are present; existing
         // geofences are then left as they are.
         if (!option.isEmpty()) {
             if (!option2.isEmpty() && !option3.isEmpty()) {
                 List arrayList = new ArrayList((List) option2.get());
                 Map hashMap = new HashMap();
                 for (Notification2 plotNotification : (List<Notification2>) option2.get()) {
                     // Each id is mapped to the value later passed to createRegionOption: 3 for
                     // the first list and 2 for the second.
                     hashMap.put(plotNotification.getUniqueId(), Integer.valueOf(3));
                 }
                 for (Notification2 plotNotification2 : (List<Notification2>) option3.get()) {
                     // Written after the first list, so an id found in both lists ends up with 2.
                     hashMap.put(plotNotification2.getUniqueId(), Integer.valueOf(2));
                 }
                 // Entries from the first list come first, so truncation removes entries from the
                 // second list first.
                 arrayList.addAll((List) option3.get());

                 int intValue = this.helper.getMaxGeofencesMonitored().getOrElse(Integer.valueOf(100)).intValue();
                 // Two slots are held back for the inner and outer regions. The default of 100
                 // keeps 98 notifications, and any setting of 4 or less still keeps 2.
                 int max = Math.max(intValue - 2, 2);
                 int size = arrayList.size();
                 List subList = arrayList.subList(0, Math.min(size, max));
                 GeoPoint geoPoint = (GeoPoint) option.get();

                 // Without fine location permission, nothing is removed or added and the
                 // monitoring entry is never begun.
                 if (!this.settings.hasFineLocation()) {
                     PlotLogger.logDebug(this.context, None.getInstance(), "AbstractGeofenceMonitoringService", "No permission granted for using location services. Not monitoring geofences.");
                 } else {
                     List arrayList2 = new ArrayList();
                     Iterator it;
                     int distance;
                     if (subList.isEmpty()) {
                         // With no notifications kept, the inner radius is 100000 and the outer
                         // radius is 300000.
                         distance = 100000;
                     } else {
                         double d = 0;
                         it = subList.iterator();
                         while (it.hasNext()) {
                             // The inner radius becomes the distance to the farthest kept
                             // notification from the current position, truncated to an int.
                             double distance2 = GeoDistance.distanceBetween(geoPoint, ((Notification2) it.next()).location);
                             if (distance2 > d) {
                                 d = distance2;
                             }
                         }
                         distance = (int) d;
                     }
                     // The inner radius is at least 250 and is stored as the distance trigger; the
                     // outer radius is three times that but at least 2000. A farthest distance of
                     // 400 gives 400 and 2000; 1000 gives 1000 and 3000.
                     int max2 = Math.max(250, distance);
                     this.helper.setNotificationsDistanceTrigger(max2);
                     intValue = Math.max(max2 * 3, 2000);
                     arrayList2.add(createRegion(geoPoint, max2, false));
                     arrayList2.add(createRegion(geoPoint, intValue, true));

                     Iterator it2 = subList.iterator();
                     while (it2.hasNext()) {
                         Notification2 plotNotification3 = (Notification2) it2.next();
                         // createRegionOption may return an empty Option, and that notification is
                         // then skipped; the inner and outer regions are always first in the list.
                         Option createRegionOption = createRegionOption(plotNotification3, hashMap.containsKey(plotNotification3.getUniqueId()) ? ((Integer) hashMap.get(plotNotification3.getUniqueId())).intValue() : 3);
                         if (createRegionOption.isDefined()) {
                             arrayList2.add(createRegionOption.get());
                         }
                     }

                     // The callbacks form a chain: removal success leads to addGeofences2 with the
                     // add handler, and each path ends by completing the monitoring entry once.
                     MonitorGeofencesCallback addGeofenceCallback = new MonitorGeofencesCallback(this, entryCallback, arrayList2);
                     RemoveGeofencesCallback removeFenceCallback = new RemoveGeofencesCallback(this, arrayList2, addGeofenceCallback, entryCallback);
                     // Begins the monitoring entry under this key; the matching onComplete call
                     // comes from whichever callback ends the chain.
                     entryCallback.onError("AbstractGeofenceMonitoringService_monitorGeofences");
                     removeAllGeofences(removeFenceCallback);
                 }
             }
         }
     }

    @Override
    public final void report(EntryCallback entryCallback) {
        // Begins the clear entry; the handler below completes it whether or not removal succeeded.
        entryCallback.onError("AbstractGeofenceMonitoringService_clear");
        removeAllGeofences(new ResultHandler() {
            @Override
            public final void handle(Object obj) {
                Task task = (Task) obj;
                entryCallback.onComplete("AbstractGeofenceMonitoringService_clear");
                if (!task.isSuccessful()) {
                    PlotLogger.logWarning(GeofenceMonitor.this.context, "AbstractGeofenceMonitoringService",
                            "Failed to clear geofences: %s", new Object[]{task.getException()});
                }
            }
        });
        // Cancelled so the platform stops delivering broadcasts through it, and forgotten so
        // getPendingIntent builds a fresh one.
        PendingIntent pendingIntent = this.pendingIntent;
        if (pendingIntent != null) {
            pendingIntent.cancel();
            pendingIntent = null;
            this.pendingIntent = pendingIntent;
        }
    }

    @Override
    public final Collection<String> getActions() {
        return Collections.singleton(this.tag);
    }

    @Override
    public final void handle(Intent intent, EntryCallback entryCallback) {
        // Only the tag action is processed, the same action that getActions registers and
        // getPendingIntent uses.
        if (this.tag.equals(intent.getAction())) {
            processIntent(intent, entryCallback);
        }
    }

    /**
     * The monitoring entry begun in reportLocations is completed only when this handler is called,
     * so implementations need to call it on every outcome.
     */
    public abstract void addGeofences2(List<RegionType> list, ResultHandler<Task<Void>> resultHandler);

    public abstract Option<RegionType> createRegionOption(Notification2 notification, int i);

    /**
     * The flag is false for the inner region and true for the outer region.
     */
    public abstract RegionType createRegion(GeoPoint geoPoint, int i, boolean z);

    public abstract void processIntent(Intent intent, EntryCallback entryCallback);

    public abstract void removeAllGeofences(ResultHandler<Task<Void>> resultHandler);
}
