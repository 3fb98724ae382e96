/*
 * Builds the platform-specific monitoring components on first request and afterwards hands back
 * the same instances. The constructor only stores its arguments and creates one GoogleTaskRunner
 * bound to the client, so nothing else is built until a getter runs. Each getter creates its
 * component once and caches it in a field. Most components share that runner together with the
 * context, settings, permission checker and notification lookup. getRegions calls the creating
 * getters first, so the receiver list it returns has no null entries.
 */
package com.calravik.retail.android.internal.beacon;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.monitor.BaseScanner;
import com.calravik.retail.android.internal.monitor.BeaconMonitorCallback;
import com.calravik.retail.android.internal.monitor.ComponentProvider;
import com.calravik.retail.android.internal.monitor.LocationFilter;
import com.calravik.retail.android.internal.monitor.LocationReceiver;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.monitor.Monitor;
import com.calravik.retail.android.internal.monitor.MonitorState;
import com.calravik.retail.android.internal.monitor.PermissionStateProvider;
import com.calravik.retail.android.internal.monitor.ResultListener;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Arrays;
import java.util.Collection;

public final class GoogleComponentProvider implements ComponentProvider {
    public final EntryListener client;
    public final Settings settings;
    public final Clock appInfo;
    public final LocationFilter eventSink;
    public final GoogleTaskRunner runner;
    public final Context context;
    public final PerformanceTracker executorFactory;
    public PermissionChecker scheduler;
    public final NotificationLookup database;
    /**
     * Passed only to the BeaconMonitor; no other component reads it.
     */
    public final int flags;
    public final EventStore storage;
    /**
     * These component fields are created lazily by the getters below and stay null until the
     * matching getter runs.
     */
    public BeaconMonitor gcmComponent;
    public GcmPushHandler pushHandler;
    public AndroidXWorkScheduler beaconComponent;
    public SlcLocationTrigger scanComponent;
    public GeofenceHandler statusComponent;
    public DeviceLocationAvailabilityClient motionDao;
    public GeofenceEventRouter regionComponent;
    public BasicActivityDetector geofenceComponent;
    public AwarenessGeofenceHandler monitorComponent;

    public GoogleComponentProvider(Context context, EntryListener client, Settings settings,
                                   Clock appInfo, LocationFilter eventSink,
                                   PerformanceTracker executorFactory, PermissionChecker scheduler,
                                   NotificationLookup database, EventStore storage, int flags) {
        this.context = context;
        this.executorFactory = executorFactory;
        // One runner, with the client as its dispatcher, is shared by every component built here
        // that takes a runner.
        this.runner = new GoogleTaskRunner(context, client);
        this.client = client;
        this.settings = settings;
        this.appInfo = appInfo;
        this.eventSink = eventSink;
        this.scheduler = scheduler;
        this.database = database;
        this.flags = flags;
        this.storage = storage;
    }

    @Override
    public BaseScanner createScanner(DatabaseHelper helper) {
        // The helper passed on the first call is kept; later calls return the cached scanner and
        // ignore their helper argument.
        if (this.scanComponent == null) {
            this.scanComponent = new SlcLocationTrigger(context, settings, eventSink, runner, appInfo, scheduler, helper, database);
        }

        return this.scanComponent;
    }

    @Override
    public Option<Integer> getAccuracyOverride() {
        // Reports the Play services client library's version code constant, not a value read from
        // the device.
        return new Some<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Option<BeaconMonitorCallback> getBeaconHandler() {
        if (this.gcmComponent == null) {
            this.gcmComponent = new BeaconMonitor(
                    this.context,
                    this.runner,
                    this.client,
                    this.scheduler,
                    this.flags, this.database);
        }
        // This is always Some, since the monitor is created on demand.
        return new Some<>(gcmComponent);
    }

    @Override
    public MonitorState getScanConfig() {
        if (this.beaconComponent == null) {
            this.beaconComponent = new AndroidXWorkScheduler(
                    this.context,
                    this.settings,
                    this.database, this.runner);
        }
        return this.beaconComponent;
    }

    @Override
    public PermissionStateProvider getPermissions() {
        if (this.motionDao == null) {
            this.motionDao = new DeviceLocationAvailabilityClient(this.context, this.runner, this.scheduler);
        }

        return this.motionDao;
    }

    @Override
    public Option<ResultListener> getSettingsOption() {
        // The push handler is returned as the ResultListener option; its Result must arrive
        // through onResult before push messages can be matched.
        if (this.pushHandler == null) {
            this.pushHandler = new GcmPushHandler(this.context, settings);
        }

        return new Some<>(pushHandler);
    }

    @Override
    public LocationRequester getLocationSource() {
        // locationDao is declared at the end of the class but cached like the other components;
        // getRegions never creates it.
        if (this.locationDao == null) {
            this.locationDao = new GoogleLocationDao(this.client, this.runner, this.eventSink, this.scheduler, this.settings, this.context, this.executorFactory);
        }

        return this.locationDao;
    }

    @Override
    public Collection<ReceiverRegistry> getRegions(DatabaseHelper helper) {
        // Make sure every component is created before listing them.
        this.getSettingsOption();
        this.getBeaconHandler();
        this.createScanner(helper);
        this.getScanConfig();
        // createRanger also fills statusComponent and monitorComponent, which the list below
        // needs, so it must run before the list is built.
        this.createRanger(helper);
        this.createMonitor();

        // Seven receivers are returned in this fixed order, and regionComponent and locationDao
        // are not among them; repeated calls return the same instances.
        return Arrays.asList(new ReceiverRegistry[]{this.pushHandler, this.gcmComponent, this.scanComponent, this.beaconComponent, this.monitorComponent, this.statusComponent, this.geofenceComponent});
    }

    @Override
    public LocationReceiver createRanger(DatabaseHelper helper) {
        // The two geofence handlers and the router are built together and keyed on regionComponent
        // alone, so the router always wraps the same two handlers that getRegions lists.
        if (this.regionComponent == null) {
            this.statusComponent = new GeofenceHandler(this.context, this.settings, this.runner, this.scheduler, this.database);
            this.monitorComponent = new AwarenessGeofenceHandler(this.context, this.settings, this.runner, this.scheduler, this.database);
            this.regionComponent = new GeofenceEventRouter(this.statusComponent, this.monitorComponent, this.settings);
        }

        return this.regionComponent;
    }

    @Override
    public Monitor createMonitor() {
        // Only this component receives the EventStore.
        if (this.geofenceComponent == null) {
            this.geofenceComponent = new BasicActivityDetector(this.context, this.database, this.runner, this.scheduler, this.storage, this.appInfo, this.settings);
        }

        return this.geofenceComponent;
    }

    /**
     * Cached by getLocationSource and not part of the getRegions list.
     */
    public GoogleLocationDao locationDao;

}
