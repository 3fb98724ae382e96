/*
 * Routes geofence reporting between the location geofence handler and the Awareness fence handler,
 * based on the useAwareness setting, which defaults to false when unset. The setting is read on
 * every call, so changing it takes effect on the next report. Both handlers receive the same
 * listener through reportState.
 */
package com.calravik.retail.android.internal.beacon;

import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.monitor.LocationMarker;
import com.calravik.retail.android.internal.monitor.LocationReceiver;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public final class GeofenceEventRouter implements LocationReceiver {
  public final GeofenceHandler geofenceHandler;
  public final AwarenessGeofenceHandler awarenessHandler;
  public final Settings settings;

  public GeofenceEventRouter(final GeofenceHandler geofenceHandler,
                             final AwarenessGeofenceHandler awarenessHandler,
                             final Settings settings) {
    this.geofenceHandler = geofenceHandler;
    this.awarenessHandler = awarenessHandler;
    this.settings = settings;
  }

  @Override
  public final void report(EntryCallback callbackName) {
    final boolean useAwareness = settings.getUseAwareness()
      .getOrElse(false);

    if (useAwareness) {
      awarenessHandler.report(callbackName);
    } else {
      geofenceHandler.report(callbackName);
    }
  }

  @Override
  public final void reportLocations(Option<GeoPointWithAccuracy> location,
                                    Option<List<Notification2>> enterTriggeredNotifications,
                                    Option<List<Notification2>> exitTriggeredNotifications,
                                    EntryCallback callbackName) {
    final boolean useAwareness = settings.getUseAwareness()
      .getOrElse(false);

    // With Awareness on, the geofence handler gets only a plain report, while the location and the
    // notification lists go to the Awareness handler.
    if (useAwareness) {
      // Should report both locations depending on settings.
      geofenceHandler.report(callbackName);
      awarenessHandler.reportLocations(location, enterTriggeredNotifications, exitTriggeredNotifications, callbackName);
    } else {
      // Only report the main location.
      geofenceHandler.reportLocations(location, enterTriggeredNotifications, exitTriggeredNotifications, callbackName);
    }
  }

  @Override
  public final void reportState(LocationMarker monitor) {
    // Setting the same listener on both handlers lets whichever handler the setting selects on a
    // later call reach it.
    geofenceHandler.listener = monitor;
    awarenessHandler.listener = monitor;
  }

}
