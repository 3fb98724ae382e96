package com.calravik.retail.android.internal.di;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.BasicNotificationClickedService;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.PlotStateHolder;
import com.calravik.retail.android.internal.broadcast.BackgroundProcessing;
import com.calravik.retail.android.internal.broadcast.BackgroundProcessingManager;
import com.calravik.retail.android.internal.broadcast.BasicDatabaseThreadRunner;
import com.calravik.retail.android.internal.broadcast.CampaignSyncService;
import com.calravik.retail.android.internal.broadcast.CampaignSyncer;
import com.calravik.retail.android.internal.broadcast.ContextualPageService;
import com.calravik.retail.android.internal.broadcast.DataStore;
import com.calravik.retail.android.internal.broadcast.DataSyncService;
import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.broadcast.NotificationListHandler;
import com.calravik.retail.android.internal.broadcast.NotificationStatusRecorder;
import com.calravik.retail.android.internal.broadcast.PlotContextRegistry;
import com.calravik.retail.android.internal.broadcast.ScanStateUpdater;
import com.calravik.retail.android.internal.broadcast.ServiceScheduler;
import com.calravik.retail.android.internal.broadcast.SettingsController;
import com.calravik.retail.android.internal.broadcast.StatisticsService;
import com.calravik.retail.android.internal.broadcast.StatisticsTracker;
import com.calravik.retail.android.internal.broadcast.StatusReporter;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.CompositeLogger;
import com.calravik.retail.android.internal.core.IntentFactory;
import com.calravik.retail.android.internal.core.Logger;
import com.calravik.retail.android.internal.core.ServiceLauncher;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.database.CampaignDao;
import com.calravik.retail.android.internal.database.ContextualPageStore;
import com.calravik.retail.android.internal.database.CooldownGroupDao;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.CustomRegionFieldsMigration;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.DatabaseLogger;
import com.calravik.retail.android.internal.database.GeohashDao;
import com.calravik.retail.android.internal.database.GeohashMigration;
import com.calravik.retail.android.internal.database.GeohashStore;
import com.calravik.retail.android.internal.database.LogEntryDao;
import com.calravik.retail.android.internal.database.NotificationDao;
import com.calravik.retail.android.internal.database.NotificationHistoryDao;
import com.calravik.retail.android.internal.database.NotificationMigration;
import com.calravik.retail.android.internal.database.NotificationOpenedStore;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.database.NotificationStatusDao;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.SegmentationHistoryStore;
import com.calravik.retail.android.internal.database.SegmentationPropertyDao;
import com.calravik.retail.android.internal.database.SegmentationPropertyMigration;
import com.calravik.retail.android.internal.database.SentNotificationStore;
import com.calravik.retail.android.internal.database.SettingsStore;
import com.calravik.retail.android.internal.database.TableRegistration;
import com.calravik.retail.android.internal.database.TimespanIndexMigration;
import com.calravik.retail.android.internal.database.TimespanTable;
import com.calravik.retail.android.internal.database.TriggerPropertiesMigration;
import com.calravik.retail.android.internal.database.TriggerStateDao;
import com.calravik.retail.android.internal.events.TriggerListener;
import com.calravik.retail.android.internal.handlers.IntentHandler;
import com.calravik.retail.android.internal.handlers.SettingsProvider;
import com.calravik.retail.android.internal.http.ApiClient;
import com.calravik.retail.android.internal.network.HttpClient;
import com.calravik.retail.android.internal.launch.AppLauncher;
import com.calravik.retail.android.internal.launch.AppNotificationOpener;
import com.calravik.retail.android.internal.logging.FileLogger;
import com.calravik.retail.android.internal.logging.LogExporter;
import com.calravik.retail.android.internal.monitor.ActivityMonitor;
import com.calravik.retail.android.internal.monitor.BeaconMonitor;
import com.calravik.retail.android.internal.monitor.BeaconMonitorCallback;
import com.calravik.retail.android.internal.monitor.ComponentProvider;
import com.calravik.retail.android.internal.monitor.DeviceFeatureResolver;
import com.calravik.retail.android.internal.monitor.GeofenceMonitor;
import com.calravik.retail.android.internal.monitor.LocationFilter;
import com.calravik.retail.android.internal.monitor.LocationReceiver;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.monitor.LocationServicesStatus;
import com.calravik.retail.android.internal.monitor.MonitorListener;
import com.calravik.retail.android.internal.monitor.MonitorState;
import com.calravik.retail.android.internal.monitor.ResultListener;
import com.calravik.retail.android.internal.monitor.ServiceAvailabilityTest;
import com.calravik.retail.android.internal.monitor.ThrottledLocationRequester;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.BluetoothStateHelper;
import com.calravik.retail.android.internal.platform.DefaultClock;
import com.calravik.retail.android.internal.platform.DefaultNotificationActionHandler;
import com.calravik.retail.android.internal.platform.DeviceStateProvider;
import com.calravik.retail.android.internal.platform.LogcatLogger;
import com.calravik.retail.android.internal.platform.NotificationActionHandler;
import com.calravik.retail.android.internal.platform.NotificationChannels;
import com.calravik.retail.android.internal.platform.NotificationOpener;
import com.calravik.retail.android.internal.platform.NotificationPoster;
import com.calravik.retail.android.internal.platform.NotificationsManager;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.platform.PermissionNotificationManager;
import com.calravik.retail.android.internal.platform.PermissionNotifications;
import com.calravik.retail.android.internal.platform.ServiceController;
import com.calravik.retail.android.internal.platform.SystemClock;
import com.calravik.retail.android.internal.beacon.CrashReporter;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.services.PlayServicesFeatureFactory;
import com.calravik.retail.android.internal.support.AppEnvironment;
import com.calravik.retail.android.internal.support.FileRegionCache;
import com.calravik.retail.android.internal.support.NotificationFactory;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.support.RegionCache;
import com.calravik.retail.android.internal.support.SegmentationEvaluator;
import com.calravik.retail.android.internal.support.ServiceRegistry;
import com.calravik.retail.android.internal.support.random.RandomGenerator;
import com.calravik.retail.android.internal.geofence.BeaconService2;
import com.calravik.retail.android.internal.triggers.EventStoreService;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.geofence.GeofenceMatcher;
import com.calravik.retail.android.internal.triggers.LocationServicesNotifier;
import com.calravik.retail.android.internal.triggers.ScheduledTriggerService;
import com.calravik.retail.android.internal.triggers.TriggerEvaluator;
import com.calravik.retail.android.internal.geofence.TriggerMatcher;
import com.calravik.retail.android.internal.triggers.TriggerNotifier;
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
 * Holds the library's components and wires them together. Most getters build their object on first
 * call, cache it in a public field and return the cached object after that.
 */
public final class ServiceContainer {
    public static ServiceContainer instance;
    /**
     * This is volatile because getServiceProvider reads it after leaving holderLock.
     */
    public static volatile NotificationClickedServiceProvider instanceHolder;
    public static InitializationListener initializationListener;
    public static final Object instanceLock = new Object();
    public static final Object holderLock = new Object();
    public PendingIntents pendingIntents;
    public ServiceScheduler serviceScheduler;
    public LogExporter logExporter;
    public ApiClient apiClient;
    public PlotStateHolder plotState;
    public ServiceController serviceController;
    public AlarmScheduler alarmScheduler;
    public LocationFilter locationFilter;
    public DataSyncService dataSyncService;
    public NotificationListHandler notificationListHandler;
    public StatusReporter statusReporter;
    public ScanStateUpdater scanStateUpdater;
    public MonitorListener.Composite monitorListeners;
    public SystemClock clock;
    public ComponentProvider deviceFeatures;
    public TriggerListener.Composite triggerListeners;
    public GeofenceMatcher geofenceMatcher;
    public GeofenceMatchService geofenceMatchService;
    public MonitorState scannerCache;
    public FileRegionCache regionCache;
    public PermissionNotificationManager permissionNotificationManager;
    public BackgroundProcessingManager backgroundProcessingManager;
    public LocationServicesNotifier locationServicesNotifier;
    public NotificationManagerCompat notificationManagerCompat;
    public RandomGenerator randomGenerator;
    public NotificationStatusDao notificationStatusDao;
    public BluetoothStateHelper bluetoothStateHelper;
    public NotificationStore notificationStore;
    public SegmentationHistoryStore segmentationHistoryStore;
    public DeviceStateProvider deviceStateProvider;
    public GeohashStore geohashStore;
    public TriggerEvaluator triggerEvaluator;
    public SegmentationEvaluator segmentationEvaluator;
    public DefaultClock executor;
    public DatabaseHelper databaseHelper;
    public TriggerStateDao triggerStateDao;
    public ContextualPageService contextualPageService;
    public SettingsController settingsController;
    public ContextualPageStore contextualPageStore;
    public NotificationsManager notificationsManager;
    public SentNotificationStore sentNotificationStore;
    public LogEntryDao logEntryDao;
    public NotificationStatusRecorder notificationStatusRecorder;
    public SettingsStore preferences;
    public PlotContextRegistry plotContextRegistry;
    public HttpClient httpClient;
    public SystemLifecycleHolder notificationHelper;
    public NotificationChannels notificationChannels;
    public ThrottledLocationRequester throttledLocationRequester;
    public CooldownStore cooldownStore;
    public StatisticsService statisticsService;
    public EventStore eventStore;
    public BeaconService2 beaconManager;
    public BasicNotificationClickedService notificationClickedService;
    public TriggerMatcher triggerMatcher;
    public NotificationStateDao notificationStateDao;
    public TriggerNotifier triggerNotifier;
    public NotificationPoster notificationPoster;
    public ScheduledTriggerService scheduledTriggerService;
    public CampaignSyncService campaignSyncService;
    public NotificationOpenedStore notificationOpenedStore;
    public NotificationHistoryDao notificationHistoryDao;
    public AppLauncher appLauncher;
    public AppNotificationOpener appNotificationOpener;
    public DefaultNotificationActionHandler defaultNotificationActionHandler;
    public final HashMap<String, IntentHandler> handlers = new HashMap<>();
    public Option<BeaconMonitorCallback> beaconScannerOption = None.getInstance();
    public final Context context;
    public CompositeLogger logger;
    public final String filesPath;
    public PlotConfiguration configuration;
    public final PerformanceTracker contextInfo;

    /**
     * The order matters here. The composite logger is installed first so that file logging and
     * configuration loading can already log. Logging is switched on or off only after the
     * configuration is read.
     */
    public ServiceContainer(Context applicationContext) {
        // Only the application context is kept, even when a different context is passed in.
        this.context = applicationContext.getApplicationContext();
        LogcatLogger logcatLogger = new LogcatLogger();
        ArrayList<Logger> loggers = new ArrayList<>(3);
        loggers.add(logcatLogger);
        loggers.add(new CrashReporter());
        PlotLogger.setLocalLogger(this.logger = new CompositeLogger(loggers));

        // For example, a files dir of /data/x/files gives /data/x/files/plot. The same path is
        // later handed to LogExporter.
        this.filesPath = context.getFilesDir() + File.separator + "plot";
        PlotLogger.setRemoteLogger(new FileLogger(this.getExecutor(), context, filesPath));

        // If loading the configuration throws, the container still starts, using a configuration
        // built from the placeholder token string.
        this.configuration = (PlotConfiguration) this.loadConfiguration().getOrElse(new PlotConfiguration("NO TOKEN PROVIDED"));

        // isDebugBuild loads the configuration again instead of using the field set above.
        PlotLogger.setEnabled(isDebugBuild());

        this.contextInfo = new PerformanceTracker(AppEnvironment.isTestOrExampleApp(context));
        // The SystemLifecycleHolder is created at construction time. getBackgroundProcessing later
        // reuses this same field.
        getNotificationHelper();
    }

    /**
     * Each call adds one more DatabaseLogger to the composite. It runs from the settings change
     * listener registered in initializeServices.
     */
    private void addDatabaseLogger() {
        CompositeLogger logger = this.logger;
        DatabaseLogger databaseLogger = new DatabaseLogger(logEntryDao, settingsController, getExecutor());
        // The list is copied and the field is swapped, rather than the current list being changed
        // in place, so code already iterating the old list does not see a concurrent modification.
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
        // The null check happens before the lock, so a null context fails fast and the shared
        // instance is never touched.
        Objects.requireNonNull(applicationContext, "context");

        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ServiceContainer(applicationContext);
            }
        }
    }

    /**
     * A handler is registered under every action it reports. If another handler registers the same
     * action later, it replaces this one in the map.
     */
    public final void registerHandler(IntentHandler lifecycle) {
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

    public final BeaconService2 getBeaconManager() {
        if (beaconManager == null) {
            Option<BeaconMonitorCallback> localBeaconScanner = getBeaconScanner();
            SettingsStore preferences = this.preferences;

            if (triggerMatcher == null) {
                NotificationStore eventStateStore = notificationStore;
                NotificationStateDao eventTriggerDao = notificationStateDao;
                EventStore tracker = getEventTracker();
                Context context = this.context;
                BasicDatabaseThreadRunner syncManager = getSyncManager();
                PerformanceTracker contextInfo = this.contextInfo;
                NotificationStatusRecorder settingsManager = getSettingsManager();
                // triggerMatcher is assigned before getRegionMonitor is called, so a re-entrant
                // call that reaches getBeaconManager again skips this block and does not build a
                // second matcher.
                triggerMatcher = new TriggerMatcher(
                        eventStateStore, eventTriggerDao, tracker, context, syncManager, contextInfo,
                        settingsManager
                );
                GeofenceMatchService regionMonitor = getRegionMonitor();
                BeaconService2 serviceDependencies = beaconManager;
                regionMonitor.geofenceState = serviceDependencies;
            }
            TriggerMatcher beaconTracker = this.triggerMatcher;
            LocationRequester locationSource = getLocationSource();
            Context context1 = this.context;
            DataStore dataStore = getDataStore();
            BasicDatabaseThreadRunner syncManager = getSyncManager();
            beaconManager = new BeaconService2(localBeaconScanner, preferences, beaconTracker,
                    locationSource, context1, dataStore, syncManager
            );
            if (!localBeaconScanner.isEmpty()) {
                localBeaconScanner.get().setListener(beaconManager);
            }
        }
        return beaconManager;
    }

    /**
     * AltBeacon scanning is used only when the configuration enables it and the AltBeacon library
     * is on the classpath. Otherwise the scanner comes from the device features, which may be
     * empty.
     */
    public final Option<BeaconMonitorCallback> getBeaconScanner() {
        // The configuration is re-read on every call. If it fails to load, both AltBeacon and the
        // foreground-service flag count as disabled.
        Option<PlotConfiguration> option = loadConfiguration();

        boolean useAltBeacon = !option.isEmpty() && option.get().isAltBeaconMonitoringEnabled();
        if (useAltBeacon) {
            boolean altBeaconOnClassPath;
            try {
                Class.forName("org.altbeacon.beacon.BeaconManager");
                altBeaconOnClassPath = true;
            } catch (ClassNotFoundException e) {
                altBeaconOnClassPath = false;
            }

            useAltBeacon = altBeaconOnClassPath;
        }
        boolean bsfs = !option.isEmpty() && option.get().isBeaconScanningForegroundServiceEnabled();
        if (useAltBeacon) {
            // The AltBeacon monitor is created once and reused for all later calls.
            if (beaconScannerOption.isEmpty()) {
                beaconScannerOption = new Some<>(new BeaconMonitor(context,
                        getRegions(), PlotServices.getServices(context), preferences,
                        settingsController, getPermissions(), bsfs));
            }
            return beaconScannerOption;
        }
        return getDeviceFeatures().getBeaconHandlerOption();
    }

    public final Clock getExecutor() {
        if (executor == null) {
            executor = new DefaultClock();
        }
        return executor;
    }

    public final BasicDatabaseThreadRunner getSyncManager() {
        if (contextualPageService == null) {
            registerHandler(contextualPageService = new ContextualPageService(
                    this.context, contextualPageStore, getExecutor(), getDataStore(),
                    statisticsService
            ));
        }
        return contextualPageService;
    }

    /**
     * This chooses the platform backend once. Play Services is tried first unless the
     * configuration asks for fallback, then HMS, and otherwise the fallback factory.
     */
    public final ComponentProvider getDeviceFeatures() {
        if (deviceFeatures == null) {
            Context context = this.context;
            Clock clock = getExecutor();
            if (alarmScheduler == null) {
                AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
                Clock alarmClock = getExecutor();
                alarmScheduler = new AlarmScheduler(alarmManager, alarmClock);
            }
            AlarmScheduler alarmScheduler = this.alarmScheduler;
            NotificationChannels notificationChannels = getNotificationChannels();
            SettingsStore preferences = this.preferences;
            SettingsController settingsController = this.settingsController;
            // Under emulator testing the filter interval is Integer.MAX_VALUE instead of 180000.
            // The filter is built only once, so the value from the first call stays in force.
            int filterInterval = configuration.isEmulatorTesting() ? Integer.MAX_VALUE : 180000;
            if (locationFilter == null) {
                Clock filterClock = getExecutor();
                locationFilter = new LocationFilter(filterClock, filterInterval);
            }
            LocationFilter locationFilter = this.locationFilter;
            if (this.triggerEvaluator == null) {
                Context evaluatorContext = this.context;
                CooldownStore cooldownStore = this.cooldownStore;
                NotificationStore notificationStore = this.notificationStore;
                DeviceStateProvider deviceStateProvider = getDeviceStateProvider();
                TriggerStateDao triggerStateDao = this.triggerStateDao;
                Clock evaluatorClock = getExecutor();
                NotificationStateDao notificationStateDao = this.notificationStateDao;
                this.triggerEvaluator = new TriggerEvaluator(evaluatorContext, cooldownStore, notificationStore,
                        deviceStateProvider, triggerStateDao, evaluatorClock, notificationStateDao);
            }
            TriggerEvaluator triggerEvaluator = this.triggerEvaluator;
            RegionCache regions = getRegions();
            PerformanceTracker contextInfo = this.contextInfo;
            DataStore dataStore = getDataStore();
            DeviceStateProvider deviceStateProvider = getDeviceStateProvider();
            StatisticsTracker statisticsTracker = getStatisticsTracker();
            DeviceFeatureResolver resolver = new DeviceFeatureResolver(context, clock,
                    alarmScheduler, notificationChannels, preferences, settingsController, locationFilter,
                    triggerEvaluator, regions, contextInfo, dataStore, deviceStateProvider, statisticsTracker);
            Option<PlotConfiguration> option = loadConfiguration();
            // When the configuration cannot be loaded, usingFallback is false and normal detection
            // runs.
            boolean usingFallback = !option.isEmpty() && option.get().usingFallback();
            ComponentProvider features;
            if (!usingFallback && resolver.isGooglePlayServicesAvailable()) {
                PlotLogger.info(resolver.context, None.getInstance(), "FrameworkDetection",
                        "Using Google Play Services");
                features = new PlayServicesFeatureFactory(resolver.context, resolver.settingsProvider,
                        resolver.settings, resolver.clock, resolver.locationFilter, contextInfo,
                        resolver.regionCache, resolver.dataStore, resolver.statisticsTracker, resolver.mode);
            } else if (!usingFallback) {
                // Huawei support is an optional module, so it is detected and loaded reflectively
                boolean hmsAvailable = false;
                // HMS counts as available only if WorkManager, HMS location, HMS nearby and the
                // optional module's availability test all load and the test reports true. Any
                // reflective failure leaves it false.
                try {
                    Class.forName("androidx.work.WorkManager");
                    Class.forName("com.huawei.hms.location.LocationServices");
                    Class.forName("com.huawei.hms.nearby.Nearby");
                    hmsAvailable = ((ServiceAvailabilityTest) Class.forName("com.calravik.retail.android.huawei.internal.devicefeatures.huawei.HmsAvailabilityTest")
                            .getConstructor(Context.class).newInstance(resolver.context)).isAvailable();
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {}
                if (hmsAvailable) {
                    PlotLogger.info(resolver.context, None.getInstance(), "FrameworkDetection",
                            "Using HMS Services");
                    try {
                        // This constructor lookup must match the factory's declared parameters
                        // exactly, including the boxed Integer for mode. A mismatch drops into the
                        // fallback factory with a warning.
                        features = (ComponentProvider) Class.forName("com.calravik.retail.android.huawei.internal.devicefeatures.huawei.HmsDeviceFeatureFactory")
                                .getConstructor(Context.class, SettingsProvider.class, Settings.class,
                                        Clock.class, LocationFilter.class, PerformanceTracker.class,
                                        RegionCache.class, DataStore.class, StatisticsTracker.class, Integer.class)
                                .newInstance(resolver.context, resolver.settingsProvider, resolver.settings,
                                        resolver.clock, resolver.locationFilter, resolver.performanceTracker,
                                        resolver.regionCache, resolver.dataStore, resolver.statisticsTracker,
                                        resolver.mode);
                    } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
                        PlotLogger.warning(resolver.context, "FrameworkDetection",
                                "Huawei mobile services dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
                        features = resolver.createFallbackFactory();
                    }
                } else {
                    PlotLogger.warning(resolver.context, "FrameworkDetection",
                            "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
                    features = resolver.createFallbackFactory();
                }
            } else {
                PlotLogger.warning(resolver.context, "FrameworkDetection",
                        "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
                features = resolver.createFallbackFactory();
            }
            // The field is set before handler registration, so deviceFeatures is non-null while
            // the handlers are registered.
            deviceFeatures = features;
            // databaseHelper is read as it stands, so this needs to run after initializeServices
            // has created it.
            for (IntentHandler handler : features.createIntentHandlers(databaseHelper)) {
                registerHandler(handler);
            }
        }
        return deviceFeatures;
    }

    public final NotificationsManager getLocationStore() {
        if (notificationsManager == null) {
            if (clock == null) {
                clock = new SystemClock();
            }
            SystemClock clock = this.clock;
            SettingsStore preferences = this.preferences;
            notificationsManager = new NotificationsManager(clock, preferences);
        }
        return notificationsManager;
    }

    public final StatisticsTracker getStatisticsTracker() {
        if (statisticsService == null) {
            registerHandler(statisticsService = new StatisticsService(context, logEntryDao, getPendingIntents(),
                    PlotServices.getServices(context), preferences));
        }
        return statisticsService;
    }

    /**
     * Every call reads the configuration afresh. Any exception is turned into None and never
     * propagates.
     */
    public final Option<PlotConfiguration> loadConfiguration() {
        try {
            PlotConfiguration loaded = ConfigLoader.loadConfiguration(context);
            return new Some<>(loaded);
        } catch (Exception e) {
            return None.getInstance();
        }
    }

    /**
     * This builds the geofence matching service and attaches it as the listener of the ranger, the
     * settings callback, the geofence monitor, the activity monitor and the contextual page
     * service.
     */
    public final GeofenceMatchService getRegionMonitor() {
        if (geofenceMatchService == null) {
            LocationReceiver scanner = getDeviceFeatures().createRanger(this.databaseHelper);
            Option<ResultListener> scannerSettings = getDeviceFeatures().getSettingsOption();
            if (geofenceMatcher == null) {
                NotificationStore eventStateStore = notificationStore;
                NotificationStateDao eventTriggerDao = notificationStateDao;
                SettingsStore appData = preferences;
                EventStore eventTracker = eventStore;
                PerformanceTracker contextInfo = this.contextInfo;
                NotificationStatusRecorder settingsManager = this.getSettingsManager();
                BasicDatabaseThreadRunner syncManager = this.getSyncManager();
                Context context = this.context;
                geofenceMatcher = new GeofenceMatcher(eventStateStore, eventTriggerDao, appData, eventTracker,
                        contextInfo, settingsManager, syncManager, context);
            }
            GeofenceMatcher matcher = geofenceMatcher;
            LocationRequester locationSource = this.getLocationSource();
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
                scanStateUpdater = new ScanStateUpdater(updaterClock, updaterState, updaterDao);
            }
            ScanStateUpdater updater = scanStateUpdater;
            CampaignSyncer campaignSyncer = getCampaignSyncer();
            SettingsStore appData = preferences;
            Clock clock = this.getExecutor();
            StatisticsTracker statisticsTracker = getStatisticsTracker();
            CooldownStore cooldowns = cooldownStore;
            NotificationsManager notifications = this.getLocationStore();
            GeofenceMonitor geofenceMonitor = this.getDeviceFeatures().createGeofenceMonitor(this.databaseHelper);
            RegionCache regions = getRegions();
            SettingsController settings = settingsController;
            Context context = this.context;
            PerformanceTracker contextInfo = this.contextInfo;
            NotificationStatusRecorder statusRecorder = this.notificationStatusRecorder;
            DataStore dataStore = getDataStore();
            ActivityMonitor activityMonitor = getDeviceFeatures().getActivityMonitor();
            BasicDatabaseThreadRunner syncManager = getSyncManager();
            // The service is assigned to the field before the listener setup below, which depends
            // on that for the re-entrant calls.
            registerHandler(geofenceMatchService = new GeofenceMatchService(matcher, scanner, locationSource,
                    monitorState, stateDao, updater, campaignSyncer, appData, clock, statisticsTracker, cooldowns,
                    scannerSettings, notifications, geofenceMonitor, regions, settings, context, contextInfo,
                    statusRecorder, dataStore, activityMonitor, syncManager));
            if (!scannerSettings.isEmpty()) {
                scannerSettings.get().setListener(geofenceMatchService);
            }
            // The monitor listener composite fixes the order in which listeners are notified:
            // beacons, region monitor, then location-services notifier.
            MonitorState listenerState = scannerCache;
            if (monitorListeners == null) {
                MonitorListener[] listeners = new MonitorListener[3];
                // getBeaconManager can call getRegionMonitor again while building its
                // TriggerMatcher. That call finds geofenceMatchService already set and returns it.
                listeners[0] = getBeaconManager();
                // geofenceMatchService was already assigned inside the registerHandler argument
                // above, so this re-entrant call returns that same instance and does not build a
                // second service.
                listeners[1] = getRegionMonitor();
                if (locationServicesNotifier == null) {
                    StatisticsTracker tracker = getStatisticsTracker();
                    Clock notifierClock = getExecutor();
                    if (notificationManagerCompat == null) {
                        try {
                            // If NotificationManagerCompat cannot be created, the error is logged
                            // and the notifier receives whatever the field then holds.
                            notificationManagerCompat = NotificationManagerCompat.from(this.context);
                        } catch (Exception e) {
                            Log.e("PLOT", "Failed to instantiate NotificationManagerCompact", e);
                        }
                    }
                    NotificationManagerCompat compat = notificationManagerCompat;
                    SettingsStore notifierPreferences = preferences;
                    // This reads deviceFeatures directly. The getDeviceFeatures calls earlier in
                    // this method guarantee it is set.
                    LocationServicesStatus status = deviceFeatures.getLocationServicesStatus();
                    Context notifierContext = this.context;
                    locationServicesNotifier = new LocationServicesNotifier(tracker, notifierClock, compat,
                            notifierPreferences, status, notifierContext);
                }
                listeners[2] = locationServicesNotifier;
                List<MonitorListener> list = Arrays.asList(listeners);
                monitorListeners = new MonitorListener.Composite(list);
            }
            MonitorListener.Composite composite = monitorListeners;
            listenerState.listener = composite;
            GeofenceMonitor matchMonitor = getDeviceFeatures().createGeofenceMonitor(this.databaseHelper);
            GeofenceMatchService service = geofenceMatchService;
            matchMonitor.listener = service;
            scanner.setListener(geofenceMatchService);
            // This field is never null here, because getSyncManager was called a few lines above
            // and creates it when missing.
            ContextualPageService pageService = this.contextualPageService;
            GeofenceMatchService pageListener = geofenceMatchService;
            pageService.listener = new Some<>(pageListener);
            getDeviceFeatures().getActivityMonitor().setListener(geofenceMatchService);
        }
        return geofenceMatchService;
    }

    public final NotificationOpener getNotificationOpener() {
        if (appNotificationOpener == null) {
            if (this.appLauncher == null) {
                Context context = this.context;
                SettingsStore preferences = this.preferences;
                this.appLauncher = new AppLauncher(context, preferences);
            }
            AppLauncher appLauncher = this.appLauncher;
            Context context = this.context;
            appNotificationOpener = new AppNotificationOpener(appLauncher, context);
        }
        return appNotificationOpener;
    }

    /**
     * The platform location requester is wrapped in throttling once. It is registered for intents
     * only if it also implements IntentHandler.
     */
    public final LocationRequester getLocationSource() {
        if (throttledLocationRequester == null) {
            LocationRequester requester = getDeviceFeatures().getLocationRequester();
            if (requester instanceof IntentHandler) {
                registerHandler((IntentHandler) requester);
            }
            throttledLocationRequester = new ThrottledLocationRequester(getExecutor(), requester, preferences, context);
        }
        return throttledLocationRequester;
    }

    /**
     * EventStoreService is created once and registered as an intent handler. It reads the
     * notification stores and DAOs from fields that initializeServices must set first.
     */
    public final EventStore getEventTracker() {
        if (eventStore == null) {
            if (clock == null) {
                clock = new SystemClock();
            }
            SystemClock systemClock = clock;
            NotificationStore store = notificationStore;
            NotificationStateDao stateDao = notificationStateDao;
            NotificationOpenedStore openedStore = notificationOpenedStore;
            NotificationHistoryDao historyDao = notificationHistoryDao;
            NotificationOpener opener = getNotificationOpener();
            NotificationActionHandler actionHandler = getNotificationActionHandler();
            if (this.notificationPoster == null) {
                NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
                Context posterContext = this.context;
                NotificationChannels channels = getNotificationChannels();
                // The poster and the event store share the same FilterableNotification factory.
                NotificationFactory posterFactory = FilterableNotification.FACTORY;
                this.notificationPoster = new NotificationPoster(posterContext, notificationManager, channels, posterFactory);
            }
            NotificationPoster poster = this.notificationPoster;
            Clock executor = getExecutor();
            SettingsStore settingsStore = preferences;
            StatisticsTracker statisticsTracker = getStatisticsTracker();
            IntentFactory intentFactory = getPendingIntents();
            TriggerStateDao stateStore = this.triggerStateDao;
            NotificationFactory factory = FilterableNotification.FACTORY;
            ServiceRegistry services = PlotServices.getServices(this.context);
            Context context = this.context;
            SegmentationHistoryStore historyStore = segmentationHistoryStore;
            NotificationStatusRecorder settingsManager = getSettingsManager();
            DataStore dataStore = getDataStore();
            LocationRequester locationSource = getLocationSource();
            EventStoreService service = new EventStoreService(systemClock, store,
                    stateDao, openedStore, historyDao, opener, actionHandler, poster, executor, settingsStore,
                    statisticsTracker, intentFactory, stateStore, factory, services, context, historyStore,
                    settingsManager, dataStore, locationSource);
            eventStore = service;
            registerHandler(service);
        }
        return eventStore;
    }

    /**
     * The beacon availability flag is captured when the service is first built. Later
     * configuration changes do not update it.
     */
    public final CampaignSyncer getCampaignSyncer() {
        if (campaignSyncService == null) {
            boolean beaconsAvailable = !getBeaconScanner().isEmpty();
            SettingsController settings = settingsController;
            StatisticsTracker statisticsTracker = getStatisticsTracker();
            // The API client and HTTP client are created lazily and shared by every later caller
            // of this method.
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
                apiClient = new ApiClient(client, apiClock, notifications, apiInfo, apiPreferences);
            }
            ApiClient api = apiClient;
            Clock clock = getExecutor();
            SettingsStore settingsStore = preferences;
            NotificationStatusDao statusDao = notificationStatusDao;
            GeohashStore geohashes = geohashStore;
            BackgroundProcessing backgroundProcessing = getBackgroundProcessing();
            if (randomGenerator == null) {
                randomGenerator = new RandomGenerator();
            }
            RandomGenerator random = randomGenerator;
            Context context = this.context;
            DeviceStateProvider deviceState = getDeviceStateProvider();
            if (bluetoothStateHelper == null) {
                Context helperContext = this.context;
                (bluetoothStateHelper = new BluetoothStateHelper(helperContext)).start();
            }
            BluetoothStateHelper bluetoothState = bluetoothStateHelper;
            PerformanceTracker contextInfo = this.contextInfo;
            NotificationStatusRecorder settingsManager = getSettingsManager();
            campaignSyncService = new CampaignSyncService(settings, statisticsTracker, api, clock, settingsStore,
                    statusDao, geohashes, backgroundProcessing, random, beaconsAvailable, context, deviceState,
                    bluetoothState, contextInfo, settingsManager);
        }
        return campaignSyncService;
    }

    /**
     * The recorder gets an extra flag that is true for debug builds and for the library's test or
     * example apps.
     */
    public final NotificationStatusRecorder getSettingsManager() {
        if (notificationStatusRecorder == null) {
            NotificationStatusRecorder recorder;
            recorder = new NotificationStatusRecorder(sentNotificationStore, preferences, notificationStore,
                    notificationHistoryDao, getExecutor(), settingsController, context, notificationStateDao,
                    isDebugBuild() || AppEnvironment.isTestOrExampleApp(context));
            notificationStatusRecorder = recorder;
        }
        return notificationStatusRecorder;
    }

    public final NotificationChannels getNotificationChannels() {
        if (notificationChannels == null) {
            notificationChannels = new NotificationChannels(context);
        }
        return notificationChannels;
    }

    /**
     * context already holds the application context, so calling getApplicationContext again gives
     * the same object.
     */
    public final IntentFactory getPendingIntents() {
        if (pendingIntents == null) {
            pendingIntents = new PendingIntents(context.getApplicationContext());
        }
        return pendingIntents;
    }

    /**
     * Creating the registry also creates the statistics service, which registers its intent
     * handler.
     */
    public final DataStore getDataStore() {
        if (plotContextRegistry == null) {
            plotContextRegistry = new PlotContextRegistry(getExecutor(), getStatisticsTracker(), context);
        }
        return plotContextRegistry;
    }

    public final RegionCache getRegions() {
        if (regionCache == null) {
            regionCache = new FileRegionCache(context);
        }
        return regionCache;
    }

    public final ServiceLauncher getServiceController() {
        if (serviceController == null) {
            serviceController = new ServiceController(context);
        }
        return serviceController;
    }

    public final PermissionNotifications getPermissions() {
        if (permissionNotificationManager == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            permissionNotificationManager = new PermissionNotificationManager(context, getNotificationChannels(), notificationManager);
        }
        return permissionNotificationManager;
    }

    /**
     * This reuses the SystemLifecycleHolder created in the constructor when it exists.
     */
    public final BackgroundProcessing getBackgroundProcessing() {
        if (backgroundProcessingManager == null) {
            Context context = this.context;
            PermissionNotifications permissions = getPermissions();
            SettingsController settings = settingsController;
            ServiceLauncher launcher = getServiceController();
            SettingsStore settingsStore = preferences;
            if (this.notificationHelper == null) {
                Context helperContext = this.context;
                this.notificationHelper = new SystemLifecycleHolder(helperContext);
            }
            SystemLifecycleHolder lifecycleHolder = this.notificationHelper;
            registerHandler(backgroundProcessingManager = new BackgroundProcessingManager(context, permissions,
                    settings, launcher, settingsStore, lifecycleHolder));
        }
        return backgroundProcessingManager;
    }

    /**
     * The order of setup matters. First the database and stores, then the schema entries, settings
     * and the notification store, and only then the lazily built services that read those fields.
     */
    public final void initializeServices() {
        Context helperContext = this.context;
        // The database helper comes first because every DAO, store and table registration below
        // takes it.
        DatabaseHelper helper = databaseHelper = new DatabaseHelper(helperContext);
        ServiceLauncher launcher = getServiceController();
        Context settingsContext = this.context;
        // preferences has to be set this early because nearly every later component takes it.
        preferences = new SettingsStore(helper, launcher, settingsContext);
        DatabaseHelper logHelper = databaseHelper;
        logEntryDao = new LogEntryDao(logHelper);
        DatabaseHelper openedHelper = databaseHelper;
        notificationOpenedStore = new NotificationOpenedStore(openedHelper);
        Clock stateClock = getExecutor();
        DatabaseHelper stateHelper = databaseHelper;
        notificationStateDao = new NotificationStateDao(stateClock, stateHelper);
        DatabaseHelper cooldownHelper = databaseHelper;
        Clock cooldownClock = getExecutor();
        cooldownStore = new CooldownStore(cooldownHelper, cooldownClock);

        // Register table definitions and migrations with the database helper
        DatabaseHelper schema = databaseHelper;
        int cooldownGroupVersion = CooldownGroupDao.VERSION;
        // Each table is registered with its create statement, a tag and a number. CREATE TABLE IF
        // NOT EXISTS lets the statement run again against an existing database without failing.
        TableRegistration.register(schema, "cooldown_group",
                "CREATE TABLE IF NOT EXISTS cooldown_group (id varchar(32) NOT NULL, value integer(10) NOT NULL, PRIMARY KEY (id))",
                "h", 24);
        int campaignVersion = CampaignDao.VERSION;
        TableRegistration.register(schema, "campaign",
                "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar(32) NOT NULL , message varchar(255), handler_type integer(1), data varchar(255), trigger_on_exit boolean, dwelling_minutes integer(5), experiment_id varchar(32), experiment_message_id integer(1), campaign_start_timestamp timestamp, campaign_end_timestamp timestamp, ignore_app_cooldown integer(1));",
                "d", 24);
        // Rows in segmentation_property and timespan reference campaign(id) with ON DELETE
        // Cascade, so campaign must be registered before them.
        TableRegistration.register(schema, "segmentation_property",
                "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                SegmentationPropertyDao.TAG, 24);
        // Each migration entry is appended to schemaEntries right after the table it belongs to,
        // so the list keeps the order shown here.
        SegmentationPropertyMigration segmentationPropertyMigration = new SegmentationPropertyMigration();
        schema.schemaEntries.add(segmentationPropertyMigration);
        int timespanVersion = TimespanTable.VERSION;
        TableRegistration.register(schema, "timespan",
                "CREATE TABLE IF NOT EXISTS timespan (campaignid integer(6) NOT NULL, \"startTimestamp\" integer(12), \"endTimestamp\" integer(12), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                "k0", 24);
        TimespanIndexMigration timespanIndexMigration = new TimespanIndexMigration();
        schema.schemaEntries.add(timespanIndexMigration);
        int geohashVersion = GeohashDao.VERSION;
        TableRegistration.register(schema, "geohash",
                "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n",
                "r", 24);
        GeohashMigration geohashMigration = new GeohashMigration();
        schema.schemaEntries.add(geohashMigration);
        int notificationVersion = NotificationDao.VERSION;
        // The notification entry is added before custom_region_fields and trigger_properties,
        // whose foreign keys reference notification(id).
        NotificationMigration notificationMigration = new NotificationMigration();
        schema.schemaEntries.add(notificationMigration);
        TableRegistration.register(schema, "custom_region_fields",
                "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
                "CustomRegionFields", 24);
        CustomRegionFieldsMigration customRegionFieldsMigration = new CustomRegionFieldsMigration();
        schema.schemaEntries.add(customRegionFieldsMigration);
        TableRegistration.register(schema, "trigger_properties",
                "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
                "TriggerProperties", 24);
        TriggerPropertiesMigration triggerPropertiesMigration = new TriggerPropertiesMigration();
        schema.schemaEntries.add(triggerPropertiesMigration);
        int segmentationHistoryVersion = SegmentationHistoryStore.VERSION;
        TableRegistration.register(schema, "notification_segmentation_history",
                "CREATE TABLE IF NOT EXISTS notification_segmentation_history ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp))",
                "h0", 24);
        // The polygon table is the only one registered with 22 instead of 24.
        TableRegistration.register(schema, "polygon",
                "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);",
                "PolygonDao", 22);

        DatabaseHelper pageHelper = databaseHelper;
        contextualPageStore = new ContextualPageStore(pageHelper);
        DatabaseHelper sentHelper = databaseHelper;
        sentNotificationStore = new SentNotificationStore(sentHelper);
        DatabaseHelper statusHelper = databaseHelper;
        SettingsStore statusPreferences = preferences;
        notificationStatusDao = new NotificationStatusDao(statusHelper, statusPreferences);
        notificationHistoryDao = new NotificationHistoryDao(statusHelper);
        DatabaseHelper triggerHelper = databaseHelper;
        triggerStateDao = new TriggerStateDao(triggerHelper);
        DatabaseHelper geohashHelper = databaseHelper;
        geohashStore = new GeohashStore(geohashHelper);
        Context controllerContext = this.context;
        ServiceContainer container = this;
        (settingsController = new SettingsController(geohashHelper, controllerContext)).addChangeListener(() -> container.addDatabaseLogger());
        // The context initializer runs only after the settings controller exists.
        new ContextInitializer().initialize(this.context);
        Clock storeClock = getExecutor();
        DatabaseHelper storeHelper = databaseHelper;
        SettingsStore storePreferences = preferences;
        if (this.segmentationEvaluator == null) {
            Clock evaluatorClock = getExecutor();
            if (segmentationHistoryStore == null) {
                DatabaseHelper historyHelper = databaseHelper;
                segmentationHistoryStore = new SegmentationHistoryStore(historyHelper);
            }
            SegmentationHistoryStore historyStore = segmentationHistoryStore;
            this.segmentationEvaluator = new SegmentationEvaluator(evaluatorClock, historyStore);
        }
        SegmentationEvaluator evaluator = this.segmentationEvaluator;
        // notificationStore has to exist before getEventTracker and getDeviceFeatures run below.
        // Both read the field directly, through EventStoreService and TriggerEvaluator, when they
        // build their objects once.
        notificationStore = new NotificationStore(storeClock, storeHelper, storePreferences, evaluator);
        // eventStore is built only once, so this call has to come after notificationStore is set.
        // Otherwise the cached EventStoreService keeps a null store.
        eventStore = getEventTracker();
        // The backend is selected here, before the schedulers and exporters below ask it for the
        // location-services status and the API version.
        getDeviceFeatures();
        if (dataSyncService == null) {
            Context syncContext = this.context;
            Clock syncClock = getExecutor();
            StatisticsTracker syncTracker = getStatisticsTracker();
            if (serviceScheduler == null) {
                StatisticsTracker schedulerTracker = getStatisticsTracker();
                LocationServicesStatus schedulerStatus = getDeviceFeatures().getLocationServicesStatus();
                IntentFactory schedulerIntents = getPendingIntents();
                SettingsStore schedulerPreferences = preferences;
                Clock schedulerClock = getExecutor();
                Option<Integer> schedulerApiVersion = getDeviceFeatures().getApiVersion();
                serviceScheduler = new ServiceScheduler(schedulerTracker, schedulerStatus, schedulerIntents,
                        schedulerPreferences, schedulerClock, schedulerApiVersion);
            }
            ServiceScheduler scheduler = serviceScheduler;
            ServiceRegistry services = PlotServices.getServices(this.context);
            SettingsStore syncPreferences = preferences;
            if (logExporter == null) {
                Clock exporterClock = getExecutor();
                IntentFactory exporterIntents = getPendingIntents();
                LocationServicesStatus exporterStatus = getDeviceFeatures().getLocationServicesStatus();
                SettingsStore exporterPreferences = preferences;
                Context exporterContext = this.context;
                String exportPath = filesPath;
                Option<Integer> exporterApiVersion = getDeviceFeatures().getApiVersion();
                logExporter = new LogExporter(exporterClock, exporterIntents, exporterStatus, exporterPreferences,
                        exporterContext, exportPath, exporterApiVersion);
            }
            LogExporter exporter = logExporter;
            PermissionNotifications permissions = getPermissions();
            BackgroundProcessing backgroundProcessing = getBackgroundProcessing();
            DataStore syncDataStore = getDataStore();
            NotificationsManager notifications = getLocationStore();
            // The sync service is registered as a handler before its trigger listener is attached,
            // and it receives the listener only once, after the composite has been built.
            registerHandler(dataSyncService = new DataSyncService(syncContext, syncClock, syncTracker, scheduler,
                    services, syncPreferences, exporter, permissions, backgroundProcessing, syncDataStore,
                    notifications));
            DataSyncService syncService = dataSyncService;
            if (triggerListeners == null) {
                BeaconService2 beacons = getBeaconManager();
                GeofenceMatchService regionMonitor = getRegionMonitor();
                if (scheduledTriggerService == null) {
                    Clock triggerClock = getExecutor();
                    if (randomGenerator == null) {
                        randomGenerator = new RandomGenerator();
                    }
                    RandomGenerator random = randomGenerator;
                    if (scheduledTriggerService == null) {
                        NotificationStore store = notificationStore;
                        NotificationStateDao stateDao = notificationStateDao;
                        BasicDatabaseThreadRunner notifierSyncManager = getSyncManager();
                        EventStore eventTracker = getEventTracker();
                        Context notifierContext = this.context;
                        ServiceRegistry notifierServices = PlotServices.getServices(notifierContext);
                        this.triggerNotifier = new TriggerNotifier(store, stateDao, notifierSyncManager, eventTracker,
                                notifierContext, notifierServices);
                    }
                    TriggerNotifier notifier = this.triggerNotifier;
                    DataStore triggerDataStore = getDataStore();
                    LocationRequester locationSource = getLocationSource();
                    BasicDatabaseThreadRunner triggerSyncManager = getSyncManager();
                    SettingsStore triggerPreferences = preferences;
                    Context triggerContext = this.context;
                    registerHandler(scheduledTriggerService = new ScheduledTriggerService(triggerClock, random,
                            notifier, triggerDataStore, locationSource, triggerSyncManager, triggerPreferences,
                            triggerContext));
                }
                // The trigger listener composite fixes the notification order: beacons, region
                // monitor, then scheduled triggers.
                List<TriggerListener> list = Arrays.asList(new TriggerListener[]{beacons, regionMonitor, scheduledTriggerService});
                triggerListeners = new TriggerListener.Composite(list);
            }
            syncService.triggerListener = triggerListeners;
        }
        if (statusReporter == null) {
            Context reporterContext = this.context;
            StatisticsService statistics = statisticsService;
            DataStore reporterDataStore = getDataStore();
            LocationRequester reporterLocationSource = getLocationSource();
            Clock reporterClock = getExecutor();
            SettingsStore reporterPreferences = preferences;
            registerHandler(statusReporter = new StatusReporter(reporterContext, statistics, reporterDataStore,
                    reporterLocationSource, reporterClock, reporterPreferences));
        }
        if (notificationListHandler == null) {
            Context handlerContext = this.context;
            NotificationStore handlerStore = notificationStore;
            SettingsStore handlerPreferences = preferences;
            NotificationFactory factory = FilterableNotification.FACTORY;
            NotificationHistoryDao historyDao = notificationHistoryDao;
            LocationRequester handlerLocationSource = getLocationSource();
            NotificationStateDao handlerStateDao = notificationStateDao;
            PlotServices.getServices(this.context);
            registerHandler(notificationListHandler = new NotificationListHandler(handlerContext, handlerStore,
                    handlerPreferences, factory, historyDao, handlerLocationSource, handlerStateDao));
        }
        // These calls make sure every lazily built component exists and has registered its intent
        // handlers once initialization returns. Any that already exist are simply returned.
        getCampaignSyncer();
        getEventTracker();
        getSyncManager();
        getRegionMonitor();
        getBackgroundProcessing();
    }

    /**
     * Without a loadable configuration, only the library's own test app package counts as a debug
     * build.
     */
    public final boolean isDebugBuild() {
        Option<PlotConfiguration> option = loadConfiguration();
        if (option.isEmpty()) {
            return AppEnvironment.isPackage(context, "com.calravik.retail.android.testapp");
        }
        return option.get().isDebug();
    }

    /**
     * This is the entry point that fully wires the library. It creates the container if needed and
     * runs initializeServices exactly once under holderLock.
     */
    public static NotificationClickedServiceProvider getServiceProvider(Context applicationContext) {
        Objects.requireNonNull(applicationContext, "context");
        init(applicationContext);
        synchronized (holderLock) {
            if (instanceHolder == null) {
                // This runs only while instanceHolder is null and holderLock is held, so
                // concurrent first calls cannot initialize the services twice.
                instance.initializeServices();
                instanceHolder = new NotificationClickedServiceProvider() {
                    @Override
                    public final BasicNotificationClickedService getNotificationClickedService() {
                        ServiceContainer container = ServiceContainer.instance;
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
        // instanceHolder is volatile, so this read outside the lock sees the provider published
        // inside it.
        return instanceHolder;
    }

    /**
     * The action handler and the notification opener share one AppLauncher, whichever of them is
     * created first.
     */
    public final NotificationActionHandler getNotificationActionHandler() {
        if (defaultNotificationActionHandler == null) {
            Context context = this.context;
            if (this.appLauncher == null) {
                SettingsStore preferences = this.preferences;
                this.appLauncher = new AppLauncher(context, preferences);
            }
            AppLauncher appLauncher = this.appLauncher;
            defaultNotificationActionHandler = new DefaultNotificationActionHandler(context, appLauncher);
        }
        return defaultNotificationActionHandler;
    }

    /**
     * This is called from the constructor, so the holder exists before initializeServices runs.
     */
    public final SystemLifecycleHolder getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new SystemLifecycleHolder(context);
        }
        return notificationHelper;
    }
}
