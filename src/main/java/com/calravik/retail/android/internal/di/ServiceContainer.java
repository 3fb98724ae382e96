/*
 * Builds and wires the SDK's Android services: the database and its DAOs, settings, logging,
 * platform location and beacon features, geofence and beacon matching, campaign sync, and
 * notification posting and click handling. `init` creates the single container under
 * `instanceLock`, setting up loggers and reading the configuration; `getInstance` then runs
 * `initializeServices` once under `holderLock` and returns a provider for the notification-click
 * service. Nearly every object is built lazily by a getter that checks a public field, builds the
 * object on null, stores it and returns it, so the public fields are the shared state. Several
 * constructors read fields directly instead of calling getters, which is why `initializeServices`
 * has to set the database, settings and stores before the services that read them. Each service
 * that handles broadcast actions is put into `handlers`, keyed by every action it declares.
 */
package com.calravik.retail.android.internal.di;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.BasicNotificationClickedService;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.PlotInterface;
import com.calravik.retail.android.PlotStateHolder;
import com.calravik.retail.android.internal.broadcast.AttributionEventHandler;
import com.calravik.retail.android.internal.broadcast.BackgroundProcessingManager;
import com.calravik.retail.android.internal.broadcast.BasicDatabaseThreadRunner;
import com.calravik.retail.android.internal.broadcast.Callbacks;
import com.calravik.retail.android.internal.broadcast.ContextualPageService;
import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.broadcast.EventStore2;
import com.calravik.retail.android.internal.broadcast.NotificationListHandler;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.NotificationStatusRecorder;
import com.calravik.retail.android.internal.broadcast.NotificationSyncer;
import com.calravik.retail.android.internal.broadcast.PhoneStateReporter;
import com.calravik.retail.android.internal.broadcast.PlotContextRegistry;
import com.calravik.retail.android.internal.broadcast.ServiceDependencies;
import com.calravik.retail.android.internal.broadcast.SettingsService;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.CompositeLogger;
import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.BaseTable;
import com.calravik.retail.android.internal.database.CampaignStatement;
import com.calravik.retail.android.internal.database.ContextualPageStore;
import com.calravik.retail.android.internal.database.CooldownGroupStatement;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.CustomRegionIndexMigration;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.DatabaseLogger;
import com.calravik.retail.android.internal.database.GeofenceStore;
import com.calravik.retail.android.internal.database.GeohashNotificationSchema;
import com.calravik.retail.android.internal.database.GeohashStore;
import com.calravik.retail.android.internal.database.GeohashTable;
import com.calravik.retail.android.internal.database.LocationHistory;
import com.calravik.retail.android.internal.database.NotificationMigration;
import com.calravik.retail.android.internal.database.NotificationOpenedStore;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.database.NotificationStatement;
import com.calravik.retail.android.internal.database.NotificationStatusDao;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.SegmentationHistoryStore;
import com.calravik.retail.android.internal.database.SegmentationPropertyIndexMigration;
import com.calravik.retail.android.internal.database.SegmentationPropertyStatements;
import com.calravik.retail.android.internal.database.SentNotificationStore;
import com.calravik.retail.android.internal.database.SettingsStore;
import com.calravik.retail.android.internal.database.TimespanIndexMigration;
import com.calravik.retail.android.internal.database.TimespanTable;
import com.calravik.retail.android.internal.database.TriggerPropertiesIndexMigration;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.events.EventListener;
import com.calravik.retail.android.internal.network.EventUploader;
import com.calravik.retail.android.internal.network.HttpClient;
import com.calravik.retail.android.internal.launcher.ActivityLauncher;
import com.calravik.retail.android.internal.launcher.LauncherContext;
import com.calravik.retail.android.internal.logging.FileLogger;
import com.calravik.retail.android.internal.logging.LogExporter;
import com.calravik.retail.android.internal.monitor.BaseScanner;
import com.calravik.retail.android.internal.monitor.BeaconMonitor;
import com.calravik.retail.android.internal.monitor.BeaconMonitorCallback;
import com.calravik.retail.android.internal.monitor.CachingLocationDao;
import com.calravik.retail.android.internal.monitor.ComponentProvider;
import com.calravik.retail.android.internal.monitor.EnabledCheck;
import com.calravik.retail.android.internal.monitor.LocationFilter;
import com.calravik.retail.android.internal.monitor.LocationModule;
import com.calravik.retail.android.internal.monitor.LocationReceiver;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.monitor.Monitor;
import com.calravik.retail.android.internal.monitor.MonitorState;
import com.calravik.retail.android.internal.monitor.PermissionStateProvider;
import com.calravik.retail.android.internal.monitor.ResultListener;
import com.calravik.retail.android.internal.monitor.ScanCallbacks;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.ApplinkDao;
import com.calravik.retail.android.internal.platform.ConnectivityRegistrar;
import com.calravik.retail.android.internal.platform.ContextProvider;
import com.calravik.retail.android.internal.platform.DeviceClock;
import com.calravik.retail.android.internal.platform.DeviceStateProvider;
import com.calravik.retail.android.internal.platform.IdGenerator;
import com.calravik.retail.android.internal.platform.NotificationCanceller;
import com.calravik.retail.android.internal.platform.NotificationsManager;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.platform.ServiceController;
import com.calravik.retail.android.internal.platform.StickyNotificationFactory;
import com.calravik.retail.android.internal.platform.SystemApplinkDao;
import com.calravik.retail.android.internal.platform.SystemLogger;
import com.calravik.retail.android.internal.platform.SystemStickyNotificationFactory;
import com.calravik.retail.android.internal.beacon.CrashReporter;
import com.calravik.retail.android.internal.beacon.GoogleComponentProvider;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.helpers.ConditionEvaluator;
import com.calravik.retail.android.internal.helpers.Holder;
import com.calravik.retail.android.internal.helpers.PackageNames;
import com.calravik.retail.android.internal.helpers.Options;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.PermissionHelper;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Sink;
import com.calravik.retail.android.internal.helpers.Tagged;
import com.calravik.retail.android.internal.geofence.BeaconMatcher;
import com.calravik.retail.android.internal.geofence.BeaconService2;
import com.calravik.retail.android.internal.geofence.CommonMatchingService2;
import com.calravik.retail.android.internal.geofence.ExternalRegionHandler;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.geofence.GeofenceMatcher;
import com.calravik.retail.android.internal.geofence.GeofenceSettings;
import com.calravik.retail.android.internal.geofence.HeartbeatReporter;
import com.calravik.retail.android.internal.geofence.TriggerMatcher;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * None of the lazy getters below takes a lock; only `init` and `getInstance` synchronize, on the
 * two static lock objects.
 */
public final class ServiceContainer {
    /**
     * Assigned only inside `init` while holding `instanceLock`, and never replaced once set; the
     * provider built in `getInstance` reads it back through the class rather than capturing a
     * reference.
     */
    public static ServiceContainer instance;
    /**
     * This is volatile because getInstance reads it after leaving holderLock.
     */
    public static volatile NotificationClickedServiceProvider instanceHolder;
    public static InitializationListener initializationListener;
    /**
     * Guards only the creation of `instance` in `init`, so concurrent first calls still produce
     * exactly one container.
     */
    public static final Object instanceLock = new Object();
    /**
     * Guards the one-time run of `initializeServices` and the assignment of `instanceHolder` in
     * `getInstance`; it is taken after `instanceLock` has been released, never while holding it.
     */
    public static final Object holderLock = new Object();
    public PendingIntents pendingIntents;
    public PhoneStateReporter serviceScheduler;
    public LogExporter logExporter;
    public EventUploader apiClient;
    public PlotStateHolder plotState;
    public ServiceController serviceController;
    public AlarmScheduler alarmScheduler;
    public LocationFilter locationFilter;
    public SettingsService dataSyncService;
    public NotificationListHandler notificationListHandler;
    public AttributionEventHandler statusReporter;
    public ServiceDependencies scanStateUpdater;
    public ScanCallbacks.CompositeScanCallbacks monitorListeners;
    public IdGenerator clock;
    public ComponentProvider deviceFeatures;
    public EventListener.CompositeEventListener triggerListeners;
    public GeofenceMatcher geofenceMatcher;
    public GeofenceMatchService geofenceMatchService;
    public MonitorState scannerCache;
    public PermissionHelper regionCache;
    public SystemStickyNotificationFactory permissionNotificationManager;
    public BackgroundProcessingManager backgroundProcessingManager;
    public HeartbeatReporter locationServicesNotifier;
    public NotificationManagerCompat notificationManagerCompat;
    public Holder.DefaultHolder randomGenerator;
    public GeofenceStore notificationStatusDao;
    public ConnectivityRegistrar bluetoothStateHelper;
    public NotificationStore notificationStore;
    public SegmentationHistoryStore segmentationHistoryStore;
    public DeviceStateProvider deviceStateProvider;
    public GeohashStore geohashStore;
    public GeofenceSettings triggerEvaluator;
    public ConditionEvaluator segmentationEvaluator;
    public DeviceClock executor;
    public DatabaseHelper databaseHelper;
    public CooldownStore triggerStateDao;
    public ContextualPageService contextualPageService;
    public BasicDatabaseThreadRunner settingsController;
    public ContextualPageStore contextualPageStore;
    public NotificationsManager notificationsManager;
    public NotificationStatusDao sentNotificationStore;
    public com.calravik.retail.android.internal.database.EventStore logEntryDao;
    public NotificationStatusRecorder notificationStatusRecorder;
    public SettingsStore preferences;
    public PlotContextRegistry plotContextRegistry;
    public HttpClient httpClient;
    public ActivityLifecycleTracker notificationHelper;
    public ContextProvider notificationChannels;
    public CachingLocationDao throttledLocationRequester;
    public LocationHistory cooldownStore;
    public EventStore2 statisticsService;
    public CommonMatchingService2 eventStore;
    public BeaconService2 beaconManager;
    public BasicNotificationClickedService notificationClickedService;
    public TriggerMatcher triggerMatcher;
    public NotificationStateDao notificationStateDao;
    public BeaconMatcher triggerNotifier;
    public NotificationCanceller notificationPoster;
    public ExternalRegionHandler scheduledTriggerService;
    public NotificationSyncer campaignSyncService;
    public NotificationOpenedStore notificationOpenedStore;
    public SentNotificationStore notificationHistoryDao;
    public ActivityLauncher appLauncher;
    public LauncherContext appNotificationOpener;
    public SystemApplinkDao defaultNotificationActionHandler;
    /**
     * Maps each broadcast action string to the registry that declared it; `registerHandler` uses
     * put, so when two registries declare the same action the one registered later wins.
     */
    public final HashMap<String, ReceiverRegistry> handlers = new HashMap<>();
    /**
     * Stays None until `getBeaconScanner` decides to use the AltBeacon monitor, then holds that
     * one monitor for all later calls.
     */
    public Option<BeaconMonitorCallback> beaconScannerOption = None.getInstance();
    /**
     * Always the application context, taken from whatever Context was passed to the constructor.
     */
    public final Context context;
    /**
     * Composite used as the local logger; its `loggers` list is swapped for a new list in
     * `addDatabaseLogger` rather than edited in place.
     */
    public CompositeLogger logger;
    /**
     * Directory under the app's files dir where the file logger and the log exporter write.
     */
    public final String filesPath;
    /**
     * Read once in the constructor and never null afterwards because a default is substituted;
     * other methods call `loadConfiguration` afresh instead, so they can see a different
     * configuration than this field holds.
     */
    public PlotConfiguration configuration;
    /**
     * The interface handed to the app, set by BasicPlotInterfaceProvider on first use.
     */
    public PlotInterface plotInterface;
    /**
     * Built in the constructor with a flag for test or example apps, then passed to most services
     * that take a `PerformanceTracker`.
     */
    public final PerformanceTracker contextInfo;

    public ServiceContainer(Context applicationContext) {
        // `getApplicationContext` is taken so the long-lived singleton holds the application's
        // context rather than the caller's, whatever kind of Context was passed.
        this.context = applicationContext.getApplicationContext();
        SystemLogger logcatLogger = new SystemLogger();
        ArrayList<Logger> loggers = new ArrayList<>(3);
        loggers.add(logcatLogger);
        loggers.add(new CrashReporter());
        // The composite is assigned to `this.logger` inline, so the same object `PlotLogger` logs
        // through can later be extended by `addDatabaseLogger` once the database exists.
        PlotLogger.setLocalLogger(this.logger = new CompositeLogger(loggers));

        // For example, if `getFilesDir()` returns `<files>`, this yields `<files>/plot` with the
        // platform separator; no directory is created here.
        this.filesPath = context.getFilesDir() + File.separator + "plot";
        // `getExecutor` lazily creates the shared `DeviceClock` here, so the file logger and every
        // later service use the same clock instance.
        PlotLogger.setRemoteLogger(new FileLogger(this.getExecutor(), context, filesPath));

        // A missing, unreadable or failing configuration comes back as None, and then a
        // `PlotConfiguration` built from a fixed token string is used instead, so `configuration`
        // is never null.
        this.configuration = (PlotConfiguration) this.loadConfiguration().getOrElse(new PlotConfiguration("NO TOKEN PROVIDED"));

        // `isDebugBuild` loads the configuration again instead of reading the field just set; when
        // none loads, logging is enabled only for the package checked inside `isDebugBuild`.
        PlotLogger.setEnabled(isDebugBuild());

        // `contextInfo` is final and set here, before any getter that passes it to a service can
        // run.
        this.contextInfo = new PerformanceTracker(PackageNames.isTestOrExampleApp(context));
        // The ActivityLifecycleTracker is created at construction time. getBackgroundProcessing later
        // reuses this same field.
        getNotificationHelper();
    }

    /**
     * Runs from the change listener `initializeServices` attaches to `settingsController`. It
     * reads `logEntryDao` and `settingsController` from fields, so it only works once those exist.
     */
    private void addDatabaseLogger() {
        CompositeLogger logger = this.logger;
        DatabaseLogger databaseLogger = new DatabaseLogger(logEntryDao, settingsController, getExecutor());
        // A copy of the current list gets the new logger, and the whole list is then replaced, so
        // code already iterating the old list never sees it change. Each call appends one
        // `DatabaseLogger` to whatever is already there.
        ArrayList<Logger> loggers = new ArrayList<>(logger.loggers);
        loggers.add(databaseLogger);
        logger.loggers = loggers;
    }

    /**
     * Initializes the ServiceContainer using the passed context.
     *
     * @param applicationContext The context used for initializing the library.
     * @throws NullPointerException If the passed Context is null.
     */
    public static void init(Context applicationContext) {
        // Rejects null before taking the lock, so a null context fails even when the container
        // already exists.
        Objects.requireNonNull(applicationContext, "context");

        // Only the first successful call builds the container; later calls with any context are
        // ignored and keep the first one's application context.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ServiceContainer(applicationContext);
            }
        }
    }

    /**
     * Every action the registry reports is mapped to it, overwriting any earlier mapping for the
     * same action string; a registry reporting no actions adds nothing.
     */
    public final void registerHandler(ReceiverRegistry lifecycle) {
        for (String action : lifecycle.getActions()) {
            handlers.put(action, lifecycle);
        }
    }

    public final DeviceStateProvider getDeviceStateProvider() {
        if (deviceStateProvider == null) {
            deviceStateProvider = new DeviceStateProvider(context);
        }
        return deviceStateProvider;
    }

    /**
     * Returns the one `BeaconService2`, which gets the scanner option, settings, trigger matcher,
     * throttled location source, data store and sync manager. Building the trigger matcher pulls
     * in `getRegionMonitor`, which calls back into this method for its listener list.
     */
    public final BeaconService2 getBeaconManager() {
        if (beaconManager == null) {
            // The scanner is resolved first so the same option is passed to the service and given
            // it as listener below; `preferences` is read from the field and is only non-null
            // after `initializeServices` has created the settings store.
            Option<BeaconMonitorCallback> localBeaconScanner = getBeaconScanner();
            SettingsStore preferences = this.preferences;

            // `triggerMatcher` is assigned before `getRegionMonitor` is called, which matters for
            // the re-entry below. The nested `getBeaconManager` call skips this block, builds
            // `BeaconService2` itself and stores it in `beaconManager`.
            if (triggerMatcher == null) {
                NotificationStore eventStateStore = notificationStore;
                NotificationStateDao eventTriggerDao = notificationStateDao;
                CommonMatchingService2 tracker = getEventTracker();
                Context context = this.context;
                ContextualPageService syncManager = getSyncManager();
                PerformanceTracker contextInfo = this.contextInfo;
                NotificationStatusRecorder settingsManager = getSettingsManager();
                triggerMatcher = new TriggerMatcher(
                        eventStateStore, eventTriggerDao, tracker, context, syncManager, contextInfo,
                        settingsManager
                );
                GeofenceMatchService regionMonitor = getRegionMonitor();
                BeaconService2 serviceDependencies = beaconManager;
                // Trace on the first call: `getRegionMonitor` builds its listener list, calling
                // `getBeaconManager` again, and that nested call creates `beaconManager`. So this
                // field is normally non-null by the time it is handed to the region monitor as
                // observer.
                regionMonitor.observer = serviceDependencies;
            }
            // This covers the case where the nested call through `getRegionMonitor` already built
            // the service; returning here keeps a second `BeaconService2` from replacing the one
            // the region monitor's listeners hold.
            if (beaconManager != null) {
                return beaconManager;
            }
            TriggerMatcher beaconTracker = this.triggerMatcher;
            LocationRequester locationSource = getLocationSource();
            Context context1 = this.context;
            NotificationLookup dataStore = getDataStore();
            ContextualPageService syncManager = getSyncManager();
            beaconManager = new BeaconService2(localBeaconScanner, preferences, beaconTracker,
                    locationSource, context1, dataStore, syncManager
            );
            // Only an existing scanner is told about the service, so beacon results from AltBeacon
            // or the platform handler reach `beaconManager`.
            if (!localBeaconScanner.isEmpty()) {
                localBeaconScanner.get().setListener(beaconManager);
            }
        }
        return beaconManager;
    }

    /**
     * Decides the beacon source on every call. AltBeacon is chosen only when a configuration
     * loads, enables AltBeacon monitoring and the library class is present; otherwise the choice
     * is left to the device features' own beacon handler.
     */
    public final Option<BeaconMonitorCallback> getBeaconScanner() {
        Option<PlotConfiguration> option = loadConfiguration();

        boolean useAltBeacon = !option.isEmpty() && option.get().isAltBeaconMonitoringEnabled();
        if (useAltBeacon) {
            boolean altBeaconOnClassPath;
            try {
                // The class lookup only tests that the optional AltBeacon library is on the
                // classpath; if it is absent, the enabled flag is overridden to false and the
                // platform handler is used.
                Class.forName("org.altbeacon.beacon.BeaconManager");
                altBeaconOnClassPath = true;
            } catch (ClassNotFoundException e) {
                altBeaconOnClassPath = false;
            }

            useAltBeacon = altBeaconOnClassPath;
        }
        // The foreground-service flag is only passed when the monitor is first built; later
        // changes to it in the configuration do not reach an existing monitor.
        boolean bsfs = !option.isEmpty() && option.get().isBeaconScanningForegroundServiceEnabled();
        if (useAltBeacon) {
            // The AltBeacon monitor is built once and cached in `beaconScannerOption`; it reads
            // `preferences` and `settingsController` from fields, which are null before
            // `initializeServices` sets them.
            if (beaconScannerOption.isEmpty()) {
                beaconScannerOption = new Some<>(new BeaconMonitor(context,
                        getRegions(), PlotServices.getServices(context), preferences,
                        settingsController, getPermissions(), bsfs));
            }
            return beaconScannerOption;
        }
        // Calls `getDeviceFeatures`, which may build the whole platform feature set if it does not
        // exist yet.
        return getDeviceFeatures().getBeaconHandler();
    }

    /**
     * One `DeviceClock` is shared by every service; it is returned through the `Clock` type.
     */
    public final Clock getExecutor() {
        if (executor == null) {
            executor = new DeviceClock();
        }
        return executor;
    }

    public final ContextualPageService getSyncManager() {
        if (contextualPageService == null) {
            // Argument order matters here. Java evaluates left to right, so `getDataStore` runs
            // before `statisticsService` is read, and building the data store calls
            // `getStatisticsTracker`, which fills that field first. `contextualPageStore` is read
            // as it stands, so it must have been set by `initializeServices`.
            registerHandler(contextualPageService = new ContextualPageService(
                    this.context, contextualPageStore, getExecutor(), getDataStore(),
                    statisticsService
            ));
        }
        return contextualPageService;
    }

    /**
     * Chooses the platform features once: Google Play Services when available and fallback is not
     * requested, otherwise Huawei services when their optional module loads, otherwise the
     * `LocationModule`'s own fallback source. The helper objects it needs are created on the way
     * if missing, and every registry the chosen provider returns is registered.
     */
    public final ComponentProvider getDeviceFeatures() {
        if (deviceFeatures == null) {
            Context context = this.context;
            Clock clock = getExecutor();
            if (alarmScheduler == null) {
                // "alarm" is the standard key for the system `AlarmManager`; the scheduler is
                // built once and kept in `alarmScheduler` for later calls.
                AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
                Clock alarmClock = getExecutor();
                alarmScheduler = new AlarmScheduler(alarmManager, alarmClock);
            }
            AlarmScheduler alarmScheduler = this.alarmScheduler;
            ContextProvider notificationChannels = getNotificationChannels();
            SettingsStore preferences = this.preferences;
            BasicDatabaseThreadRunner settingsController = this.settingsController;
            // With emulator testing on, the filter gets `Integer.MAX_VALUE`; otherwise it gets
            // 180000. The value only matters when the filter is built just below; an existing
            // filter keeps its original interval.
            int filterInterval = configuration.isEmulatorTesting() ? Integer.MAX_VALUE : 180000;
            if (locationFilter == null) {
                Clock filterClock = getExecutor();
                locationFilter = new LocationFilter(filterClock, filterInterval);
            }
            LocationFilter locationFilter = this.locationFilter;
            // `GeofenceSettings` reads `cooldownStore`, `notificationStore`, `triggerStateDao` and
            // `notificationStateDao` straight from fields, so `initializeServices` sets all four
            // before its first call here.
            if (this.triggerEvaluator == null) {
                Context evaluatorContext = this.context;
                LocationHistory cooldownStore = this.cooldownStore;
                NotificationStore notificationStore = this.notificationStore;
                DeviceStateProvider deviceStateProvider = getDeviceStateProvider();
                CooldownStore triggerStateDao = this.triggerStateDao;
                Clock evaluatorClock = getExecutor();
                NotificationStateDao notificationStateDao = this.notificationStateDao;
                this.triggerEvaluator = new GeofenceSettings(evaluatorContext, cooldownStore, notificationStore,
                        deviceStateProvider, triggerStateDao, evaluatorClock, notificationStateDao);
            }
            GeofenceSettings triggerEvaluator = this.triggerEvaluator;
            PermissionChecker regions = getRegions();
            PerformanceTracker contextInfo = this.contextInfo;
            NotificationLookup dataStore = getDataStore();
            DeviceStateProvider deviceStateProvider = getDeviceStateProvider();
            EventStore statisticsTracker = getStatisticsTracker();
            // The `LocationModule` is rebuilt every time this block runs, but only as a source of
            // values for the chosen provider and for `createSource`; it is not stored.
            LocationModule resolver = new LocationModule(context, clock,
                    alarmScheduler, notificationChannels, preferences, settingsController, locationFilter,
                    triggerEvaluator, regions, contextInfo, dataStore, deviceStateProvider, statisticsTracker);
            Option<PlotConfiguration> option = loadConfiguration();
            // Fallback is forced only when a configuration loads and asks for it; with no
            // configuration the platform checks below still run. This reads the configuration
            // afresh, unlike the emulator flag above, which comes from the `configuration` field.
            boolean usingFallback = !option.isEmpty() && option.get().usingFallback();
            ComponentProvider features;
            if (!usingFallback && resolver.hasLocationServices()) {
                PlotLogger.logDebug(resolver.context, None.getInstance(), "FrameworkDetection",
                        "Using Google Play Services");
                features = new GoogleComponentProvider(resolver.context, resolver.logger,
                        resolver.store, resolver.clock, resolver.filter, contextInfo,
                        resolver.permissions, resolver.config, resolver.dispatcher, resolver.timeoutMillis);
            } else if (!usingFallback) {
                // Huawei support is an optional module, so it is detected and loaded reflectively
                boolean hmsAvailable = false;
                // Any missing class or reflective failure leaves `hmsAvailable` false, so the code
                // falls through to the fallback source; the three `forName` calls check that
                // WorkManager and the Huawei location and nearby libraries are all present before
                // the test class is loaded.
                try {
                    Class.forName("androidx.work.WorkManager");
                    Class.forName("com.huawei.hms.location.LocationServices");
                    Class.forName("com.huawei.hms.nearby.Nearby");
                    // The availability test is loaded by name, built with the resolver's context
                    // and asked `isEnabled`; only a true answer selects the Huawei path.
                    hmsAvailable = ((EnabledCheck) Class.forName("com.calravik.retail.android.huawei.internal.devicefeatures.huawei.HmsAvailabilityTest")
                            .getConstructor(Context.class).newInstance(resolver.context)).isEnabled();
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {}
                if (hmsAvailable) {
                    PlotLogger.logDebug(resolver.context, None.getInstance(), "FrameworkDetection",
                            "Using HMS Services");
                    // The Huawei factory is constructed reflectively with the exact parameter
                    // types listed, so its constructor must match this signature; if it cannot be
                    // found or built, a warning is logged and the fallback source is used.
                    try {
                        features = (ComponentProvider) Class.forName("com.calravik.retail.android.huawei.internal.devicefeatures.huawei.HmsDeviceFeatureFactory")
                                .getConstructor(Context.class, EntryListener.class, Settings.class,
                                        Clock.class, LocationFilter.class, PerformanceTracker.class,
                                        PermissionChecker.class, NotificationLookup.class, EventStore.class, Integer.class)
                                .newInstance(resolver.context, resolver.logger, resolver.store,
                                        resolver.clock, resolver.filter, resolver.settings,
                                        resolver.permissions, resolver.config, resolver.dispatcher,
                                        resolver.timeoutMillis);
                    } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
                        PlotLogger.logWarning(resolver.context, "FrameworkDetection",
                                "Huawei mobile services dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
                        features = resolver.createSource();
                    }
                } else {
                    PlotLogger.logWarning(resolver.context, "FrameworkDetection",
                            "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
                    features = resolver.createSource();
                }
            } else {
                // Reached when the configuration requests fallback; the same warning text as the
                // missing Google case is logged before using `createSource`.
                PlotLogger.logWarning(resolver.context, "FrameworkDetection",
                        "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
                features = resolver.createSource();
            }
            // The field is set before the provider's registries are registered, so anything
            // reached through `registerHandler` already sees a non-null `deviceFeatures`.
            deviceFeatures = features;
            // The provider supplies receiver registries built with `databaseHelper`, which is null
            // if this runs before `initializeServices`; each one is registered for its actions.
            for (ReceiverRegistry handler : features.getRegions(databaseHelper)) {
                registerHandler(handler);
            }
        }
        return deviceFeatures;
    }

    /**
     * Shares the `IdGenerator` kept in `clock` with `getEventTracker`; whichever runs first
     * creates it.
     */
    public final NotificationsManager getLocationStore() {
        if (notificationsManager == null) {
            if (clock == null) {
                clock = new IdGenerator();
            }
            IdGenerator clock = this.clock;
            SettingsStore preferences = this.preferences;
            notificationsManager = new NotificationsManager(clock, preferences);
        }
        return notificationsManager;
    }

    public final EventStore getStatisticsTracker() {
        if (statisticsService == null) {
            // The field is assigned inside the call, before the new tracker is registered.
            // `logEntryDao` and `preferences` are read from fields, so this must run after
            // `initializeServices` has created them.
            registerHandler(statisticsService = new EventStore2(context, logEntryDao, getPendingIntents(),
                    PlotServices.getServices(context), preferences));
        }
        return statisticsService;
    }

    /**
     * Every call reads the configuration afresh. A missing or unreadable file (null from the
     * loader) and any exception are turned into None and never propagate.
     */
    public final Option<PlotConfiguration> loadConfiguration() {
        // `ConfigLoader` may return null for a missing or unreadable file, which `optionOf` turns
        // into None, and any exception becomes None too, so callers only need to test `isEmpty`.
        try {
            PlotConfiguration loaded = ConfigLoader.loadConfiguration(context);
            return Options.optionOf(loaded);
        } catch (Exception e) {
            return None.getInstance();
        }
    }

    /**
     * Builds the geofence match service once and wires it into the scanner, ranger, page service,
     * monitor and the combined scan callbacks. Its listener list calls `getBeaconManager` and this
     * method again, which return cached objects because the field is set first.
     */
    public final GeofenceMatchService getRegionMonitor() {
        if (geofenceMatchService == null) {
            // Both the ranger and the settings option come from the device features chosen in
            // `getDeviceFeatures`; the ranger gets `databaseHelper` as it stands.
            LocationReceiver scanner = getDeviceFeatures().createRanger(this.databaseHelper);
            Option<ResultListener> scannerSettings = getDeviceFeatures().getSettingsOption();
            // The matcher takes `eventStore` directly from the field, not through
            // `getEventTracker`. In `initializeServices` that field is set before this method
            // first runs.
            if (geofenceMatcher == null) {
                NotificationStore eventStateStore = notificationStore;
                NotificationStateDao eventTriggerDao = notificationStateDao;
                SettingsStore appData = preferences;
                CommonMatchingService2 eventTracker = eventStore;
                PerformanceTracker contextInfo = this.contextInfo;
                NotificationStatusRecorder settingsManager = this.getSettingsManager();
                ContextualPageService syncManager = this.getSyncManager();
                Context context = this.context;
                geofenceMatcher = new GeofenceMatcher(eventStateStore, eventTriggerDao, appData, eventTracker,
                        contextInfo, settingsManager, syncManager, context);
            }
            GeofenceMatcher matcher = geofenceMatcher;
            LocationRequester locationSource = this.getLocationSource();
            // The scan state comes from the device features once and is then shared, both with the
            // state updater and as the object that gets the combined callbacks further down.
            if (scannerCache == null) {
                scannerCache = this.getDeviceFeatures().getScanConfig();
            }
            MonitorState monitorState = scannerCache;
            NotificationStateDao stateDao = notificationStateDao;
            if (scanStateUpdater == null) {
                Clock updaterClock = getExecutor();
                if (scannerCache == null) {
                    scannerCache = this.getDeviceFeatures().getScanConfig();
                }
                MonitorState updaterState = scannerCache;
                NotificationStateDao updaterDao = notificationStateDao;
                scanStateUpdater = new ServiceDependencies(updaterClock, updaterState, updaterDao);
            }
            ServiceDependencies updater = scanStateUpdater;
            // Building the campaign syncer here means the `NotificationSyncer` and its HTTP client
            // exist as soon as the region monitor does.
            Callbacks campaignSyncer = getCampaignSyncer();
            SettingsStore appData = preferences;
            Clock clock = this.getExecutor();
            EventStore statisticsTracker = getStatisticsTracker();
            LocationHistory cooldowns = cooldownStore;
            NotificationsManager notifications = this.getLocationStore();
            BaseScanner geofenceMonitor = this.getDeviceFeatures().createScanner(this.databaseHelper);
            PermissionChecker regions = getRegions();
            BasicDatabaseThreadRunner settings = settingsController;
            Context context = this.context;
            PerformanceTracker contextInfo = this.contextInfo;
            NotificationStatusRecorder statusRecorder = this.notificationStatusRecorder;
            NotificationLookup dataStore = getDataStore();
            Monitor activityMonitor = getDeviceFeatures().createMonitor();
            ContextualPageService syncManager = getSyncManager();
            // The field is assigned before the service is registered and before the listener list
            // is built, so the nested `getRegionMonitor` call at index 1 returns this service
            // instead of building another.
            registerHandler(geofenceMatchService = new GeofenceMatchService(matcher, scanner, locationSource,
                    monitorState, stateDao, updater, campaignSyncer, appData, clock, statisticsTracker, cooldowns,
                    scannerSettings, notifications, geofenceMonitor, regions, settings, context, contextInfo,
                    statusRecorder, dataStore, activityMonitor, syncManager));
            // When the platform provides a settings result listener, the new service is given to
            // it to receive results.
            if (!scannerSettings.isEmpty()) {
                scannerSettings.get().onResult(geofenceMatchService);
            }
            MonitorState listenerState = scannerCache;
            // The callback list is fixed at three entries: the beacon manager, this match service
            // and the heartbeat reporter. It is built once and shared through `monitorListeners`.
            if (monitorListeners == null) {
                ScanCallbacks[] listeners = new ScanCallbacks[3];
                listeners[0] = getBeaconManager();
                // Returns `geofenceMatchService`, which was set above; no second service is built.
                listeners[1] = getRegionMonitor();
                if (locationServicesNotifier == null) {
                    EventStore tracker = getStatisticsTracker();
                    Clock notifierClock = getExecutor();
                    // If `NotificationManagerCompat.from` throws, the error is logged under the
                    // "PLOT" tag, the field stays null, and the heartbeat reporter is built with
                    // null.
                    if (notificationManagerCompat == null) {
                        try {
                            notificationManagerCompat = NotificationManagerCompat.from(this.context);
                        } catch (Exception e) {
                            Log.e("PLOT", "Failed to instantiate NotificationManagerCompact", e);
                        }
                    }
                    NotificationManagerCompat compat = notificationManagerCompat;
                    SettingsStore notifierPreferences = preferences;
                    // `deviceFeatures` is read from the field directly; it is non-null because
                    // `getDeviceFeatures` already ran at the top of this method.
                    PermissionStateProvider status = deviceFeatures.getPermissions();
                    Context notifierContext = this.context;
                    locationServicesNotifier = new HeartbeatReporter(tracker, notifierClock, compat,
                            notifierPreferences, status, notifierContext);
                }
                listeners[2] = locationServicesNotifier;
                List<ScanCallbacks> list = Arrays.asList(listeners);
                monitorListeners = new ScanCallbacks.CompositeScanCallbacks(list);
            }
            ScanCallbacks.CompositeScanCallbacks composite = monitorListeners;
            // The shared scan state now forwards scan results to all three listeners in the
            // composite.
            listenerState.callbacks = composite;
            BaseScanner matchMonitor = getDeviceFeatures().createScanner(this.databaseHelper);
            GeofenceMatchService service = geofenceMatchService;
            // The scanner from the device features gets this service as its callbacks.
            matchMonitor.callbacks = service;
            scanner.reportState(geofenceMatchService);
            // `contextualPageService` is non-null here because `getSyncManager` ran a few lines
            // above; the page service then holds this match service as its optional geofence
            // service.
            ContextualPageService pageService = this.contextualPageService;
            GeofenceMatchService pageListener = geofenceMatchService;
            pageService.geofenceService = new Some<>(pageListener);
            // The monitor from the device features gets this service through `setEventMarker`.
            getDeviceFeatures().createMonitor().setEventMarker(geofenceMatchService);
        }
        return geofenceMatchService;
    }

    public final LauncherContext getNotificationOpener() {
        // The opener and `getNotificationActionHandler` both use the one `ActivityLauncher` in
        // `appLauncher`; whichever runs first creates it with the current `preferences`.
        if (appNotificationOpener == null) {
            if (this.appLauncher == null) {
                Context context = this.context;
                SettingsStore preferences = this.preferences;
                this.appLauncher = new ActivityLauncher(context, preferences);
            }
            ActivityLauncher appLauncher = this.appLauncher;
            Context context = this.context;
            appNotificationOpener = new LauncherContext(appLauncher, context);
        }
        return appNotificationOpener;
    }

    /**
     * The platform location requester is wrapped in throttling once. It is registered for intents
     * only if it also implements ReceiverRegistry.
     */
    public final LocationRequester getLocationSource() {
        if (throttledLocationRequester == null) {
            LocationRequester requester = getDeviceFeatures().getLocationSource();
            if (requester instanceof ReceiverRegistry) {
                registerHandler((ReceiverRegistry) requester);
            }
            // The platform requester is wrapped once with the shared clock, settings and context;
            // every caller gets the wrapper, never the raw requester.
            throttledLocationRequester = new CachingLocationDao(getExecutor(), requester, preferences, context);
        }
        return throttledLocationRequester;
    }

    /**
     * CommonMatchingService2 is created once and registered as an intent handler. It reads the
     * notification stores and DAOs from fields that initializeServices must set first.
     */
    public final CommonMatchingService2 getEventTracker() {
        if (eventStore == null) {
            // Shares the `IdGenerator` in `clock` with `getLocationStore`; it is created here if
            // that getter has not run.
            if (clock == null) {
                clock = new IdGenerator();
            }
            IdGenerator systemClock = clock;
            NotificationStore store = notificationStore;
            NotificationStateDao stateDao = notificationStateDao;
            NotificationOpenedStore openedStore = notificationOpenedStore;
            SentNotificationStore historyDao = notificationHistoryDao;
            LauncherContext opener = getNotificationOpener();
            ApplinkDao actionHandler = getNotificationActionHandler();
            // "notification" is the standard key for the system `NotificationManager`. The poster
            // is built once with the channel provider and the notification factory, and stored in
            // `notificationPoster`.
            if (this.notificationPoster == null) {
                NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
                Context posterContext = this.context;
                ContextProvider channels = getNotificationChannels();
                Tagged posterFactory = FilterableNotification.FACTORY;
                this.notificationPoster = new NotificationCanceller(posterContext, notificationManager, channels, posterFactory);
            }
            NotificationCanceller poster = this.notificationPoster;
            Clock executor = getExecutor();
            SettingsStore settingsStore = preferences;
            EventStore statisticsTracker = getStatisticsTracker();
            PendingIntents intentFactory = getPendingIntents();
            CooldownStore stateStore = this.triggerStateDao;
            Tagged factory = FilterableNotification.FACTORY;
            Sink services = PlotServices.getServices(this.context);
            Context context = this.context;
            SegmentationHistoryStore historyStore = segmentationHistoryStore;
            NotificationStatusRecorder settingsManager = getSettingsManager();
            NotificationLookup dataStore = getDataStore();
            LocationRequester locationSource = getLocationSource();
            // The store, state DAO, opened store, history DAO, trigger state store and
            // segmentation history store are passed as the fields hold them; a null here stays in
            // the service, because the service is built only once.
            CommonMatchingService2 service = new CommonMatchingService2(systemClock, store,
                    stateDao, openedStore, historyDao, opener, actionHandler, poster, executor, settingsStore,
                    statisticsTracker, intentFactory, stateStore, factory, services, context, historyStore,
                    settingsManager, dataStore, locationSource);
            // The field is set before registration, matching the other getters, so code reached
            // through `registerHandler` sees the finished service.
            eventStore = service;
            registerHandler(service);
        }
        return eventStore;
    }

    public final Callbacks getCampaignSyncer() {
        if (campaignSyncService == null) {
            // Beacon availability is sampled once when the syncer is built; a later change in
            // configuration or platform does not update the boolean the syncer holds.
            boolean beaconsAvailable = !getBeaconScanner().isEmpty();
            BasicDatabaseThreadRunner settings = settingsController;
            EventStore statisticsTracker = getStatisticsTracker();
            // The HTTP client and `EventUploader` are built once and kept in `httpClient` and
            // `apiClient`, so every upload shares them.
            if (apiClient == null) {
                if (httpClient == null) {
                    Context clientContext = this.context;
                    PerformanceTracker clientInfo = this.contextInfo;
                    httpClient = new HttpClient(clientContext, clientInfo);
                }
                HttpClient client = httpClient;
                Clock apiClock = getExecutor();
                NotificationsManager notifications = getLocationStore();
                PerformanceTracker apiInfo = this.contextInfo;
                SettingsStore apiPreferences = preferences;
                apiClient = new EventUploader(client, apiClock, notifications, apiInfo, apiPreferences);
            }
            EventUploader api = apiClient;
            Clock clock = getExecutor();
            SettingsStore settingsStore = preferences;
            GeofenceStore statusDao = notificationStatusDao;
            GeohashStore geohashes = geohashStore;
            BackgroundProcessingManager backgroundProcessing = getBackgroundProcessing();
            // The same holder is reused by the `ExternalRegionHandler` in `initializeServices`;
            // whichever path runs first creates it.
            if (randomGenerator == null) {
                randomGenerator = new Holder.DefaultHolder();
            }
            Holder.DefaultHolder random = randomGenerator;
            Context context = this.context;
            DeviceStateProvider deviceState = getDeviceStateProvider();
            // The connectivity registrar is registered with the system only when it is first
            // created, so calling this getter again does not register it twice.
            if (bluetoothStateHelper == null) {
                Context helperContext = this.context;
                (bluetoothStateHelper = new ConnectivityRegistrar(helperContext)).register();
            }
            ConnectivityRegistrar bluetoothState = bluetoothStateHelper;
            PerformanceTracker contextInfo = this.contextInfo;
            NotificationStatusRecorder settingsManager = getSettingsManager();
            campaignSyncService = new NotificationSyncer(settings, statisticsTracker, api, clock, settingsStore,
                    statusDao, geohashes, backgroundProcessing, random, beaconsAvailable, context, deviceState,
                    bluetoothState, contextInfo, settingsManager);
        }
        return campaignSyncService;
    }

    public final NotificationStatusRecorder getSettingsManager() {
        if (notificationStatusRecorder == null) {
            NotificationStatusRecorder recorder;
            // The final flag is true when the configuration marks a debug build, or when no
            // configuration loads and the test app package matches, or when the app is a test or
            // example app. The stores and DAOs are read from fields and must exist first.
            recorder = new NotificationStatusRecorder(sentNotificationStore, preferences, notificationStore,
                    notificationHistoryDao, getExecutor(), settingsController, context, notificationStateDao,
                    isDebugBuild() || PackageNames.isTestOrExampleApp(context));
            notificationStatusRecorder = recorder;
        }
        return notificationStatusRecorder;
    }

    public final ContextProvider getNotificationChannels() {
        if (notificationChannels == null) {
            notificationChannels = new ContextProvider(context);
        }
        return notificationChannels;
    }

    public final PendingIntents getPendingIntents() {
        if (pendingIntents == null) {
            // `context` already holds the application context, so this extra
            // `getApplicationContext` call returns the same kind of context.
            pendingIntents = new PendingIntents(context.getApplicationContext());
        }
        return pendingIntents;
    }

    public final NotificationLookup getDataStore() {
        if (plotContextRegistry == null) {
            // Building the registry calls `getStatisticsTracker`, so the first call here also
            // creates and registers the `EventStore2`.
            plotContextRegistry = new PlotContextRegistry(getExecutor(), getStatisticsTracker(), context);
        }
        return plotContextRegistry;
    }

    public final PermissionChecker getRegions() {
        if (regionCache == null) {
            regionCache = new PermissionHelper(context);
        }
        return regionCache;
    }

    public final ServiceController getServiceController() {
        if (serviceController == null) {
            serviceController = new ServiceController(context);
        }
        return serviceController;
    }

    public final SystemStickyNotificationFactory getPermissions() {
        if (permissionNotificationManager == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            // The sticky-notification factory gets the shared channel provider and the system
            // notification manager.
            permissionNotificationManager = new SystemStickyNotificationFactory(context, getNotificationChannels(), notificationManager);
        }
        return permissionNotificationManager;
    }

    /**
     * This reuses the ActivityLifecycleTracker created in the constructor when it exists.
     */
    public final BackgroundProcessingManager getBackgroundProcessing() {
        if (backgroundProcessingManager == null) {
            Context context = this.context;
            StickyNotificationFactory permissions = getPermissions();
            BasicDatabaseThreadRunner settings = settingsController;
            ServiceController launcher = getServiceController();
            SettingsStore settingsStore = preferences;
            // The lifecycle tracker normally already exists because the constructor calls
            // `getNotificationHelper`; this branch only builds one if that field has been cleared.
            if (this.notificationHelper == null) {
                Context helperContext = this.context;
                this.notificationHelper = new ActivityLifecycleTracker(helperContext);
            }
            ActivityLifecycleTracker lifecycleHolder = this.notificationHelper;
            // The manager is registered for its actions as soon as it is built; it reads
            // `settingsController` and `preferences` from fields, which `initializeServices` sets
            // before calling this.
            registerHandler(backgroundProcessingManager = new BackgroundProcessingManager(context, permissions,
                    settings, launcher, settingsStore, lifecycleHolder));
        }
        return backgroundProcessingManager;
    }

    /**
     * Builds the database layer first, then the services that read its objects from fields, and
     * finally touches the remaining getters so every handler is registered. It is run once, under
     * `holderLock`, from `getInstance`.
     */
    public final void initializeServices() {
        Context helperContext = this.context;
        // A new `DatabaseHelper` is made on each call and every DAO below is built on it; the
        // table and migration registrations further down are added to this same helper.
        DatabaseHelper helper = databaseHelper = new DatabaseHelper(helperContext);
        ServiceController launcher = getServiceController();
        Context settingsContext = this.context;
        // Settings come first, because almost every later service takes `preferences` and reads it
        // when constructed.
        preferences = new SettingsStore(helper, launcher, settingsContext);
        DatabaseHelper logHelper = databaseHelper;
        logEntryDao = new com.calravik.retail.android.internal.database.EventStore(logHelper);
        DatabaseHelper openedHelper = databaseHelper;
        notificationOpenedStore = new NotificationOpenedStore(openedHelper);
        Clock stateClock = getExecutor();
        DatabaseHelper stateHelper = databaseHelper;
        notificationStateDao = new NotificationStateDao(stateClock, stateHelper);
        DatabaseHelper cooldownHelper = databaseHelper;
        Clock cooldownClock = getExecutor();
        cooldownStore = new LocationHistory(cooldownHelper, cooldownClock);

        // Register table definitions and migrations with the database helper
        DatabaseHelper schema = databaseHelper;
        int cooldownGroupVersion = CooldownGroupStatement.VERSION;
        // Each `addMigration` call gives the helper a table name, its create statement, a tag and
        // a number; the create statements use IF NOT EXISTS, so running them on a database that
        // already has the table leaves it unchanged.
        BaseTable.addMigration(schema, "cooldown_group",
                "CREATE TABLE IF NOT EXISTS cooldown_group (id varchar(32) NOT NULL, value integer(10) NOT NULL, PRIMARY KEY (id))",
                "h", 24);
        int campaignVersion = CampaignStatement.VERSION;
        BaseTable.addMigration(schema, "campaign",
                "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar(32) NOT NULL , message varchar(255), handler_type integer(1), data varchar(255), trigger_on_exit boolean, dwelling_minutes integer(5), experiment_id varchar(32), experiment_message_id integer(1), campaign_start_timestamp timestamp, campaign_end_timestamp timestamp, ignore_app_cooldown integer(1));",
                "d", 24);
        BaseTable.addMigration(schema, "segmentation_property",
                "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                SegmentationPropertyStatements.TAG, 24);
        // Index migrations are appended to `schema.migrations` right after the table they belong
        // to, so the list keeps each table and its index adjacent in the order shown.
        SegmentationPropertyIndexMigration segmentationPropertyMigration = new SegmentationPropertyIndexMigration();
        schema.migrations.add(segmentationPropertyMigration);
        int timespanVersion = TimespanTable.VERSION;
        BaseTable.addMigration(schema, "timespan",
                "CREATE TABLE IF NOT EXISTS timespan (campaignid integer(6) NOT NULL, \"startTimestamp\" integer(12), \"endTimestamp\" integer(12), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                "k0", 24);
        TimespanIndexMigration timespanIndexMigration = new TimespanIndexMigration();
        schema.migrations.add(timespanIndexMigration);
        int geohashVersion = GeohashTable.VERSION;
        BaseTable.addMigration(schema, "geohash",
                "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n",
                "r", 24);
        GeohashNotificationSchema geohashMigration = new GeohashNotificationSchema();
        schema.migrations.add(geohashMigration);
        int notificationVersion = NotificationStatement.VERSION;
        // The notification table has no `addMigration` call here; it comes only from
        // `NotificationMigration`, which is added before `custom_region_fields` and
        // `trigger_properties`, whose foreign keys refer to notification(id).
        NotificationMigration notificationMigration = new NotificationMigration();
        schema.migrations.add(notificationMigration);
        BaseTable.addMigration(schema, "custom_region_fields",
                "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
                "CustomRegionFields", 24);
        CustomRegionIndexMigration customRegionFieldsMigration = new CustomRegionIndexMigration();
        schema.migrations.add(customRegionFieldsMigration);
        BaseTable.addMigration(schema, "trigger_properties",
                "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
                "TriggerProperties", 24);
        TriggerPropertiesIndexMigration triggerPropertiesMigration = new TriggerPropertiesIndexMigration();
        schema.migrations.add(triggerPropertiesMigration);
        int segmentationHistoryVersion = SegmentationHistoryStore.VERSION;
        BaseTable.addMigration(schema, "notification_segmentation_history",
                "CREATE TABLE IF NOT EXISTS notification_segmentation_history ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp))",
                "h0", 24);
        // The polygon table is registered with 22 where every other `addMigration` call here
        // passes 24.
        BaseTable.addMigration(schema, "polygon",
                "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);",
                "PolygonDao", 22);

        DatabaseHelper pageHelper = databaseHelper;
        // The page store and the DAOs below must exist before `getSyncManager`, `getEventTracker`
        // and `getDeviceFeatures` run, because those getters pass these fields straight into
        // constructors.
        contextualPageStore = new ContextualPageStore(pageHelper);
        DatabaseHelper sentHelper = databaseHelper;
        sentNotificationStore = new NotificationStatusDao(sentHelper);
        DatabaseHelper statusHelper = databaseHelper;
        SettingsStore statusPreferences = preferences;
        // `GeofenceStore` also takes `preferences`, which was set at the start of this method.
        notificationStatusDao = new GeofenceStore(statusHelper, statusPreferences);
        notificationHistoryDao = new SentNotificationStore(statusHelper);
        DatabaseHelper triggerHelper = databaseHelper;
        triggerStateDao = new CooldownStore(triggerHelper);
        DatabaseHelper geohashHelper = databaseHelper;
        geohashStore = new GeohashStore(geohashHelper);
        Context controllerContext = this.context;
        ServiceContainer container = this;
        (settingsController = new BasicDatabaseThreadRunner(geohashHelper, controllerContext)).addChangeListener(() -> container.addDatabaseLogger());
        new ContextInitializer().initialize(this.context);
        Clock storeClock = getExecutor();
        DatabaseHelper storeHelper = databaseHelper;
        SettingsStore storePreferences = preferences;
        // The segmentation history store and evaluator are built only if missing; the evaluator
        // must exist before `NotificationStore`, which takes it as an argument.
        if (this.segmentationEvaluator == null) {
            Clock evaluatorClock = getExecutor();
            if (segmentationHistoryStore == null) {
                DatabaseHelper historyHelper = databaseHelper;
                segmentationHistoryStore = new SegmentationHistoryStore(historyHelper);
            }
            SegmentationHistoryStore historyStore = segmentationHistoryStore;
            this.segmentationEvaluator = new ConditionEvaluator(evaluatorClock, historyStore);
        }
        ConditionEvaluator evaluator = this.segmentationEvaluator;
        // notificationStore has to exist before getEventTracker and getDeviceFeatures run below.
        // Both read the field directly, through CommonMatchingService2 and GeofenceSettings, when they
        // build their objects once.
        notificationStore = new NotificationStore(storeClock, storeHelper, storePreferences, evaluator);
        // eventStore is built only once, so this call has to come after notificationStore is set.
        // Otherwise the cached CommonMatchingService2 keeps a null store.
        eventStore = getEventTracker();
        // Builds the platform features now that `notificationStore`, `cooldownStore`,
        // `triggerStateDao` and `notificationStateDao` are set, because `GeofenceSettings` reads
        // all four when it is created.
        getDeviceFeatures();
        // Builds the settings service with its scheduler and log exporter, then attaches the
        // combined trigger listeners to it; the block is skipped if the service already exists.
        if (dataSyncService == null) {
            Context syncContext = this.context;
            Clock syncClock = getExecutor();
            EventStore syncTracker = getStatisticsTracker();
            // The phone-state reporter gets the platform permission state and the optional
            // accuracy override from the device features chosen above.
            if (serviceScheduler == null) {
                EventStore schedulerTracker = getStatisticsTracker();
                PermissionStateProvider schedulerStatus = getDeviceFeatures().getPermissions();
                PendingIntents schedulerIntents = getPendingIntents();
                SettingsStore schedulerPreferences = preferences;
                Clock schedulerClock = getExecutor();
                Option<Integer> schedulerApiVersion = getDeviceFeatures().getAccuracyOverride();
                serviceScheduler = new PhoneStateReporter(schedulerTracker, schedulerStatus, schedulerIntents,
                        schedulerPreferences, schedulerClock, schedulerApiVersion);
            }
            PhoneStateReporter scheduler = serviceScheduler;
            Sink services = PlotServices.getServices(this.context);
            SettingsStore syncPreferences = preferences;
            // The exporter writes under `filesPath`, the same directory the file logger was given
            // in the constructor.
            if (logExporter == null) {
                Clock exporterClock = getExecutor();
                PendingIntents exporterIntents = getPendingIntents();
                PermissionStateProvider exporterStatus = getDeviceFeatures().getPermissions();
                SettingsStore exporterPreferences = preferences;
                Context exporterContext = this.context;
                String exportPath = filesPath;
                Option<Integer> exporterApiVersion = getDeviceFeatures().getAccuracyOverride();
                logExporter = new LogExporter(exporterClock, exporterIntents, exporterStatus, exporterPreferences,
                        exporterContext, exportPath, exporterApiVersion);
            }
            LogExporter exporter = logExporter;
            StickyNotificationFactory permissions = getPermissions();
            BackgroundProcessingManager backgroundProcessing = getBackgroundProcessing();
            NotificationLookup syncDataStore = getDataStore();
            NotificationsManager notifications = getLocationStore();
            // The settings service is registered for its actions before its `lifecycle` listener
            // is attached below.
            registerHandler(dataSyncService = new SettingsService(syncContext, syncClock, syncTracker, scheduler,
                    services, syncPreferences, exporter, permissions, backgroundProcessing, syncDataStore,
                    notifications));
            SettingsService syncService = dataSyncService;
            // Building the listener list calls `getBeaconManager` and `getRegionMonitor`, so the
            // whole beacon and geofence graph, including the campaign syncer, is created here on
            // the first run.
            if (triggerListeners == null) {
                BeaconService2 beacons = getBeaconManager();
                GeofenceMatchService regionMonitor = getRegionMonitor();
                // The external region handler gets the shared random holder, a new
                // `BeaconMatcher`, the throttled location source and the sync manager, and is
                // registered for its own actions.
                if (scheduledTriggerService == null) {
                    Clock triggerClock = getExecutor();
                    if (randomGenerator == null) {
                        randomGenerator = new Holder.DefaultHolder();
                    }
                    Holder.DefaultHolder random = randomGenerator;
                    if (scheduledTriggerService == null) {
                        NotificationStore store = notificationStore;
                        NotificationStateDao stateDao = notificationStateDao;
                        ContextualPageService notifierSyncManager = getSyncManager();
                        CommonMatchingService2 eventTracker = getEventTracker();
                        Context notifierContext = this.context;
                        Sink notifierServices = PlotServices.getServices(notifierContext);
                        // The beacon matcher takes `notificationStore` and `notificationStateDao`
                        // from fields, both set earlier in this method.
                        this.triggerNotifier = new BeaconMatcher(store, stateDao, notifierSyncManager, eventTracker,
                                notifierContext, notifierServices);
                    }
                    BeaconMatcher notifier = this.triggerNotifier;
                    NotificationLookup triggerDataStore = getDataStore();
                    LocationRequester locationSource = getLocationSource();
                    ContextualPageService triggerSyncManager = getSyncManager();
                    SettingsStore triggerPreferences = preferences;
                    Context triggerContext = this.context;
                    registerHandler(scheduledTriggerService = new ExternalRegionHandler(triggerClock, random,
                            notifier, triggerDataStore, locationSource, triggerSyncManager, triggerPreferences,
                            triggerContext));
                }
                // The three listeners are fixed in this order: beacon manager, region monitor,
                // external region handler.
                List<EventListener> list = Arrays.asList(new EventListener[]{beacons, regionMonitor, scheduledTriggerService});
                triggerListeners = new EventListener.CompositeEventListener(list);
            }
            // The settings service forwards its lifecycle events to every listener in the
            // composite.
            syncService.lifecycle = triggerListeners;
        }
        // The attribution handler takes `statisticsService` from the field, which is non-null here
        // because `getStatisticsTracker` has already run above.
        if (statusReporter == null) {
            Context reporterContext = this.context;
            EventStore2 statistics = statisticsService;
            NotificationLookup reporterDataStore = getDataStore();
            LocationRequester reporterLocationSource = getLocationSource();
            Clock reporterClock = getExecutor();
            SettingsStore reporterPreferences = preferences;
            registerHandler(statusReporter = new AttributionEventHandler(reporterContext, statistics, reporterDataStore,
                    reporterLocationSource, reporterClock, reporterPreferences));
        }
        // The notification list handler is built once with the store, settings, notification
        // factory, history DAO, location source and state DAO, and is registered for its actions.
        if (notificationListHandler == null) {
            Context handlerContext = this.context;
            NotificationStore handlerStore = notificationStore;
            SettingsStore handlerPreferences = preferences;
            Tagged factory = FilterableNotification.FACTORY;
            SentNotificationStore historyDao = notificationHistoryDao;
            LocationRequester handlerLocationSource = getLocationSource();
            NotificationStateDao handlerStateDao = notificationStateDao;
            PlotServices.getServices(this.context);
            registerHandler(notificationListHandler = new NotificationListHandler(handlerContext, handlerStore,
                    handlerPreferences, factory, historyDao, handlerLocationSource, handlerStateDao));
        }
        // On the first run these return objects the steps above already built; they make sure each
        // of these services exists and is registered even if an earlier branch was skipped.
        getCampaignSyncer();
        getEventTracker();
        getSyncManager();
        getRegionMonitor();
        getBackgroundProcessing();
    }

    /**
     * With a configuration, its debug flag decides. Without one, only the package name checked
     * below counts as a debug build.
     */
    public final boolean isDebugBuild() {
        Option<PlotConfiguration> option = loadConfiguration();
        if (option.isEmpty()) {
            return PackageNames.isPackage(context, "com.calravik.retail.android.testapp");
        }
        return option.get().isDebug();
    }

    /**
     * Returns the process-wide provider, creating the container and running `initializeServices`
     * on the first call. Later calls return the same provider without rebuilding anything.
     */
    public static NotificationClickedServiceProvider getInstance(Context applicationContext) {
        Objects.requireNonNull(applicationContext, "context");
        // `init` does nothing when the container already exists, so the context passed on later
        // calls does not replace the first one.
        init(applicationContext);
        synchronized (holderLock) {
            if (instanceHolder == null) {
                // If `initializeServices` throws, `instanceHolder` stays null and the exception
                // propagates, so the next `getInstance` call runs `initializeServices` again.
                instance.initializeServices();
                instanceHolder = new NotificationClickedServiceProvider() {
                    @Override
                    public final BasicNotificationClickedService getNotificationClickedService() {
                        ServiceContainer container = ServiceContainer.instance;
                        // The click service is built the first time the provider is asked, using
                        // the container's getters and the fields `initializeServices` filled;
                        // later calls return the stored instance.
                        if (container.notificationClickedService == null) {
                            Context appContext;
                            container.notificationClickedService = new BasicNotificationClickedService(
                                    container.getExecutor(), container.notificationOpenedStore,
                                    container.getStatisticsTracker(), container.getDataStore(),
                                    container.getLocationSource(), container.notificationHistoryDao,
                                    container.getEventTracker(), container.getNotificationOpener(),
                                    container.getNotificationActionHandler(), appContext = container.context,
                                    container.preferences, container.settingsController,
                                    PlotServices.getServices(appContext));
                        }
                        return container.notificationClickedService;
                    }
                };
            }
        }
        // Read outside the lock; the volatile field makes the provider assigned inside the lock
        // visible here.
        return instanceHolder;
    }

    /**
     * The action handler and the notification opener share one ActivityLauncher, whichever of them is
     * created first.
     */
    public final ApplinkDao getNotificationActionHandler() {
        // Built once; it shares `appLauncher` with `getNotificationOpener`, so both act through
        // the same launcher.
        if (defaultNotificationActionHandler == null) {
            Context context = this.context;
            if (this.appLauncher == null) {
                SettingsStore preferences = this.preferences;
                this.appLauncher = new ActivityLauncher(context, preferences);
            }
            ActivityLauncher appLauncher = this.appLauncher;
            defaultNotificationActionHandler = new SystemApplinkDao(context, appLauncher);
        }
        return defaultNotificationActionHandler;
    }

    /**
     * The constructor calls this, so the tracker exists from construction on;
     * `getBackgroundProcessing` passes this same instance on.
     */
    public final ActivityLifecycleTracker getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new ActivityLifecycleTracker(context);
        }
        return notificationHelper;
    }
}
