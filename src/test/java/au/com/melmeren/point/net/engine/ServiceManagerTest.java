/*
 * Exercises ServiceManager's public calls under Robolectric against a local PointServer. It covers
 * initialisation and its errors, reset, custom event metadata, the geotriggering foreground
 * service, zone disabling, application listeners, message notifications, the scheduled workers,
 * push updates, crash and file logging, and the tempo calls. setUp gives each test a fresh process
 * state through SdkTestSupport.setUpHost and a server on a free port; tearDown lets the SDK's
 * threads go idle and clears that state again. Helpers do what the platform would: build the
 * requested BlueDotPointService, broadcast a fused location, run a worker at once.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.SdkTestSupport.PROJECT_ID;
import static au.com.melmeren.point.net.engine.SdkTestSupport.ZONE_ID;
import static au.com.melmeren.point.net.engine.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.point.BDRemoteConfigError;
import au.com.melmeren.point.BDTempoError;
import au.com.melmeren.point.CustomEventMetaDataSetError;
import au.com.melmeren.point.InvalidProjectIdError;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.background.GlobalConfigRefreshWorker;
import au.com.melmeren.point.background.RemoteConfigWorker;

import com.google.android.gms.location.LocationResult;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.Job;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.PointServer;
import stubs.server.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    /** The handler before any SDK crash handler; each test's SDK installs its own over it. */
    private static final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Replaced by tests that restart the server, and set to null where it was already stopped,
     * which tearDown tolerates.
     */
    private PointServer server;

    @Before
    public void setUp() throws Exception {
        // Host set-up only: each test that needs the SDK initialises it itself, through initialize
        // or startGeoTriggering. A plain single-thread executor runs WorkManager's tasks as they
        // come.
        SdkTestSupport.setUpHost(app, Executors.newSingleThreadExecutor());
        // Put back before and after each test, so an SDK crash handler installed in an earlier
        // test is not the one in place.
        Thread.setDefaultUncaughtExceptionHandler(DEFAULT_HANDLER);
        // Port 0 lets the server take any free port.
        server = new PointServer().start(0);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.tearDown(app, server);
        Thread.setDefaultUncaughtExceptionHandler(DEFAULT_HANDLER);
    }

    @Test
    public void initializeStoresConfigSchedulesWorkAndPostsSdkInit() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        // The singletons were cleared in setUp, so a fresh ServiceManager starts uninitialised.
        assertFalse(serviceManager.isBluedotServiceInitialized());

        assertNull(initialize(PROJECT_ID));

        assertTrue(serviceManager.isBluedotServiceInitialized());
        // Exactly one remote config fetch for the project happens during initialize.
        assertEquals(1, server.requests("/remoteconfig/" + PROJECT_ID).size());
        // Both unique works are enqueued by initialize rather than run; uniqueWork reads the state
        // of the first entry under each name.
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("GLOBAL_CONFIG_WORK"));
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork("remote_config"));
        // The sdkInit notification carries the installRef the manager reports and the project id
        // used.
        Map<String, Object> init = awaitLifecycle("sdkInit");
        assertEquals(serviceManager.getInstallRef(), init.get("installRef"));
        assertEquals(PROJECT_ID, init.get("projectId"));
    }

    @Test
    public void unknownProjectIdGivesInvalidProjectIdError() throws Exception {
        // The test expects the server to reject this project id, so initialize returns the error
        // and leaves the SDK uninitialised.
        BDError error = initialize("00000000-0000-4000-8000-000000000000");

        assertTrue(error.getReason(), error instanceof InvalidProjectIdError);
        assertFalse(ServiceManager.getInstance(app).isBluedotServiceInitialized());
    }

    @Test
    public void unreachableServerGivesAuthenticationError() throws Exception {
        // The URL is read before stopping, so the SDK is pointed at an address where nothing
        // listens.
        String globalConfigUrl = server.globalConfigUrl();
        server.stop();
        // Null tells tearDown there is no server left to stop.
        server = null;

        AtomicReference<Object> result = new AtomicReference<>("none");
        // The initialize helper reads server.globalConfigUrl(), which a null server cannot supply,
        // so the call is made here with the saved URL.
        ServiceManager.getInstance(app).initialize(PROJECT_ID, globalConfigUrl, result::set);
        waitFor(() -> !"none".equals(result.get()));
        Object error = result.get();

        // A failed connection surfaces as BDAuthenticationError.
        assertTrue(String.valueOf(error), error instanceof BDAuthenticationError);
        assertFalse(ServiceManager.getInstance(app).isBluedotServiceInitialized());
    }

    @Test
    public void missingRemoteConfigGivesRemoteConfigError() throws Exception {
        server.stop();
        // Server data that lists the project and nothing else; the test expects the remote config
        // step to fail with it.
        server = new PointServer("{\"projects\": [{\"projectId\": \"" + PROJECT_ID + "\"}]}").start(0);

        BDError error = initialize(PROJECT_ID);

        assertTrue(String.valueOf(error), error instanceof BDRemoteConfigError);
        assertFalse(ServiceManager.getInstance(app).isBluedotServiceInitialized());
    }

    @Test
    public void resetClearsDataAndReportsToReceiver() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        assertNull(initialize(PROJECT_ID));
        // Waits for the sdkInit post so initialisation has fully run before reset is called.
        awaitLifecycle("sdkInit");

        AtomicReference<Object> result = new AtomicReference<>("none");
        // reset reports through a callback too: null on success, as asserted below.
        serviceManager.reset(result::set);
        waitFor(() -> !"none".equals(result.get()));

        assertNull(result.get());
        assertFalse(serviceManager.isBluedotServiceInitialized());
        // Reset clears the stored API key and cancels the global config refresh that initialize
        // enqueued.
        assertNull(SdkPreferences.getInstance(app).getApiKey());
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("GLOBAL_CONFIG_WORK"));
        awaitLifecycle("sdkReset");
    }

    @Test
    public void resetWhileGeoTriggeringStopsItFirst() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        // A foreground notification is set before each geotriggering start in these tests.
        serviceManager.setForegroundServiceNotification(new Notification.Builder(app, "app").build(), false);
        BlueDotPointService service = startGeoTriggering(serviceManager, false);

        AtomicReference<Object> result = new AtomicReference<>("none");
        serviceManager.reset(result::set);
        // Reset stops running geotriggering by starting the service with action STOP. Robolectric
        // only records that start, so the test hands the intent to the running service with start
        // id 2.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        waitFor(() -> !"none".equals(result.get()));

        assertNull(result.get());
        // After the STOP intent, geotriggering is off and the SDK is uninitialised; a
        // geoTriggerStop and an sdkReset notification both reach the server.
        assertFalse(GeoTriggeringService.isRunning());
        assertFalse(serviceManager.isBluedotServiceInitialized());
        awaitLifecycle("geoTriggerStop");
        awaitLifecycle("sdkReset");
    }

    @Test
    public void customEventMetaDataReachesTheNextNotification() throws Exception {
        Map<String, String> metaData = new HashMap<>();
        metaData.put("customerId", "c-17");
        // Set before initialize: the metadata is kept and added to the appInfo of the next
        // notification, here sdkInit.
        ServiceManager.getInstance(app).setCustomEventMetaData(metaData);

        assertNull(initialize(PROJECT_ID));

        Map<?, ?> appInfo = (Map<?, ?>) awaitLifecycle("sdkInit").get("appInfo");
        assertEquals(metaData, appInfo.get("customEventMetaData"));
    }

    @Test
    public void tooMuchMetaDataIsRejectedToListenersAndReceiverUntilRemoved() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        List<BDError> listenerErrors = new CopyOnWriteArrayList<>();
        // StatusListener is the no-op base below; only the error callback is recorded.
        ServiceStatusListener listener = new StatusListener() {
            @Override
            public void onBlueDotPointServiceError(BDError error) {
                listenerErrors.add(error);
            }
        };
        List<BDError> receiverErrors = new CopyOnWriteArrayList<>();
        // The receiver hears the errors the SDK broadcasts through LocalBroadcastManager with
        // ACTION_BLUEDOT_SERVICE.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BluedotServiceReceiver() {
            @Override
            public void onBluedotServiceError(BDError error, Context context) {
                receiverErrors.add(error);
            }
        }, new IntentFilter(BluedotServiceReceiver.ACTION_BLUEDOT_SERVICE));
        Map<String, String> tooMany = new HashMap<>();
        // Twenty-one entries, a map size the test expects setCustomEventMetaData to reject.
        for (int i = 0; i < 21; i++) tooMany.put("key" + i, "value");

        // The first rejected set reaches the listener and the receiver. After the listener is
        // removed, the second reaches only the receiver, hence 1 listener error and 2 receiver
        // errors.
        serviceManager.addBlueDotPointServiceStatusListener(listener);
        serviceManager.setCustomEventMetaData(tooMany);
        serviceManager.removeBlueDotPointServiceStatusListener(listener);
        serviceManager.setCustomEventMetaData(tooMany);
        // LocalBroadcastManager delivers through a main-looper handler, so the looper is idled
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, listenerErrors.size());
        assertTrue(listenerErrors.get(0) instanceof CustomEventMetaDataSetError);
        assertEquals(2, receiverErrors.size());
        assertTrue(receiverErrors.get(0) instanceof CustomEventMetaDataSetError);
    }

    @Test
    public void sendAuthenticationRequestStartsForegroundServiceAndStopPointServiceStopsIt() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        Notification notification = new Notification.Builder(app, "app").build();
        // The same Notification object is expected to be the one the service shows in the
        // foreground.
        serviceManager.setForegroundServiceNotification(notification, false);

        BlueDotPointService service = startGeoTriggering(serviceManager, false);

        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
        assertTrue(serviceManager.isBlueDotPointServiceRunning());
        assertTrue(serviceManager.getZonesAndFences().stream().anyMatch(z -> ZONE_ID.equals(z.getZoneId())));

        // stopPointService asks the service to stop with a STOP intent that is not delivered here,
        // yet the manager already reports it as not running.
        serviceManager.stopPointService();

        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        assertFalse(serviceManager.isBlueDotPointServiceRunning());
    }

    @Test
    public void zoneDisabledByApplicationIsNotTriggeredUntilEnabled() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        List<String> checkIns = new CopyOnWriteArrayList<>();
        serviceManager.setForegroundServiceNotification(new Notification.Builder(app, "app").build(), false);
        startGeoTriggering(serviceManager, false);
        // Subscribed after the rules arrived; the listener records the zone id of each fence
        // check-in.
        serviceManager.subscribeForApplicationNotification(new CheckInListener(checkIns));

        // While disabled by the application, the zone gives no check-in for a location that does
        // check into it once the zone is enabled.
        serviceManager.setZoneDisableByApplication(ZONE_ID, true);
        assertTrue(serviceManager.isZoneDisabledByApplication(ZONE_ID));
        // Waiting for the engine's evaluation job to complete makes the empty list mean the
        // location was evaluated without a check-in, not that evaluation had not run yet.
        deliverAndAwaitEvaluation(-37.8183, 144.9671);
        assertTrue(checkIns.isEmpty());

        serviceManager.setZoneDisableByApplication(ZONE_ID, false);
        assertFalse(serviceManager.isZoneDisabledByApplication(ZONE_ID));
        // deliver does not wait for the engine; waitFor polls until the check-in arrives.
        deliver(-37.8184, 144.9671);
        waitFor(() -> checkIns.contains(ZONE_ID));
    }

    @Test
    public void onlySubscribedApplicationListenersHearCheckIn() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        List<String> subscribed = new CopyOnWriteArrayList<>();
        List<String> unsubscribed = new CopyOnWriteArrayList<>();
        ApplicationNotificationListener kept = new CheckInListener(subscribed);
        ApplicationNotificationListener removed = new CheckInListener(unsubscribed);
        serviceManager.setForegroundServiceNotification(new Notification.Builder(app, "app").build(), false);
        startGeoTriggering(serviceManager, false);

        // removed is unsubscribed before any location arrives, so only kept hears the check-in.
        serviceManager.subscribeForApplicationNotification(kept);
        serviceManager.subscribeForApplicationNotification(removed);
        serviceManager.unsubscribeForApplicationNotification(removed);
        deliver(-37.8183, 144.9671);
        waitFor(() -> !subscribed.isEmpty());

        assertEquals(ZONE_ID, subscribed.get(0));
        assertTrue(unsubscribed.isEmpty());
    }

    @Test
    public void appConfigShapesMessageNotificationAndStartsRegisteredService() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        // Icon for the message notifications the SDK posts, checked against the posted message's
        // small icon.
        serviceManager.setNotificationIDResourceID(android.R.drawable.star_on);
        // Tapping a message notification opens TapActivity.
        serviceManager.setCustomMessageAction(TapActivity.class);
        // After the check-in, AppService is expected among the started services.
        serviceManager.registerService(AppService.class);
        // The SDK builds the foreground notification from an icon, title and text; the service's
        // foreground notification carries the title.
        serviceManager.setForegroundServiceNotification(android.R.drawable.star_off, "Tracking", "Near stores", null, false);
        BlueDotPointService service = startGeoTriggering(serviceManager, false);
        assertEquals("Tracking", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        deliver(-37.8183, 144.9671);

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        AtomicReference<Notification> message = new AtomicReference<>();
        // Each poll scans all posted notifications for the one titled with the message from the
        // server's data.
        waitFor(() -> {
            for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
                if ("Welcome to the Harbour Store".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    message.set(n);
                }
            }
            return message.get() != null;
        });
        assertEquals(android.R.drawable.star_on, message.get().getSmallIcon().getResId());
        // The content intent's saved intent targets TapActivity.
        assertEquals(TapActivity.class.getName(),
                shadowOf(message.get().contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> AppService.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void remoteConfigWorkerStoresTheServersNewConfig() throws Exception {
        assertNull(initialize(PROJECT_ID));
        awaitLifecycle("sdkInit");
        // Same data with the update interval changed from 86400 to 3600, served on the same port
        // so the SDK's stored URLs still reach it.
        restartServer(defaultData().replace("\"remoteConfigUpdateInterval\": 86400", "\"remoteConfigUpdateInterval\": 3600"));

        runWorker(RemoteConfigWorker.class);

        // The restarted server records only its own requests, so this single fetch is the
        // worker's.
        assertEquals(1, server.requests("/remoteconfig/" + PROJECT_ID).size());
        // The stored config now holds the server's new interval.
        assertEquals(3600, RemoteConfigManager.getRemoteConfig(app).getRemoteConfigUpdateInterval());
    }

    @Test
    public void globalConfigRefreshOfRemovedProjectResetsSdk() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        assertNull(initialize(PROJECT_ID));
        awaitLifecycle("sdkInit");
        List<BDError> errors = new CopyOnWriteArrayList<>();
        serviceManager.addBlueDotPointServiceStatusListener(new StatusListener() {
            @Override
            public void onBlueDotPointServiceError(BDError error) {
                errors.add(error);
            }
        });
        // A project list without the SDK's project.
        restartServer("{\"projects\": []}");

        runWorker(GlobalConfigRefreshWorker.class);

        assertEquals(1, server.requests("/globalconfig").size());
        // The refresh reports InvalidProjectIdError to listeners and resets the SDK; the test
        // waits for both together.
        waitFor(() -> !errors.isEmpty() && !serviceManager.isBluedotServiceInitialized());
        assertTrue(errors.get(0) instanceof InvalidProjectIdError);
    }

    @Test
    public void pushUpdateNearTheRulesDownloadsThemAgain() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        serviceManager.setForegroundServiceNotification(new Notification.Builder(app, "app").build(), false);
        startGeoTriggering(serviceManager, false);
        // Starting geotriggering downloaded the rules once.
        assertEquals(1, ruleRequests());
        // The downloaded rules schedule their own refresh first; a later schedule replaces it.
        waitFor(() -> uniqueWorkExists("RULE_DOWNLOAD_WORK"));

        // A push payload with an identifier and one area: mean latitude, mean longitude and
        // radius, each key suffixed with index 0.
        Map<String, String> push = new HashMap<>();
        push.put("identifier", "io.bluedot");
        push.put("meanLat0", "-37.8183");
        push.put("meanLon0", "144.9671");
        push.put("radius0", "1000");
        serviceManager.notifyPushUpdate(push);

        // The push leads to a second rules download.
        waitFor(() -> ruleRequests() == 2);
    }

    @Test
    public void sdkCrashIsPostedToThePointUrl() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        assertNull(initialize(PROJECT_ID));
        awaitLifecycle("sdkInit");

        // setCustomEventMetaData(null) is expected to throw a NullPointerException; on a fresh
        // thread it goes uncaught, so it reaches the default handler the SDK installed.
        Thread crashing = new Thread(() -> serviceManager.setCustomEventMetaData(null));
        crashing.start();
        // Joined so the thread has died and its exception has been handled before polling.
        crashing.join();

        AtomicReference<RecordedRequest> crashLog = new AtomicReference<>();
        // The crash log is a /point request whose body holds DataLogRequest and the exception's
        // name; the recorded status 200 shows the server accepted it.
        waitFor(() -> {
            server.requests("/point").stream().filter(r -> r.body.contains("DataLogRequest")).findFirst().ifPresent(crashLog::set);
            return crashLog.get() != null;
        });
        assertTrue(crashLog.get().body, crashLog.get().body.contains("NullPointerException"));
        assertEquals(200, crashLog.get().status);
    }

    @Test
    public void sdkLogIsWrittenToTheLogFile() throws Exception {
        assertNull(initialize(PROJECT_ID));
        awaitLifecycle("sdkInit");

        // Log files sit in bluelogs under the app's external files directory; after initialize
        // there is exactly one, named ending in _SDKLog.csv.
        File[] logs = new File(app.getExternalFilesDir(null), "bluelogs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith("_SDKLog.csv"));
        assertTrue(sdkLog().contains("Initialised with"));
    }

    @Test
    public void deprecatedTempoCallsNeedTheForegroundNotificationThenStartAndStop() throws Exception {
        ServiceManager serviceManager = ServiceManager.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertNull(initialize(PROJECT_ID));
        List<Object> events = new CopyOnWriteArrayList<>();
        TempoStatusListener listener = new TempoStatusListener() {
            @Override public void tempoStarted() { events.add("started"); }
            @Override public void tempoStartError(BDError error) { events.add(error); }
            @Override public void tempoStopped() { events.add("stopped"); }
        };

        // With no foreground notification set, the start fails at once: the error is already in
        // the list when the call returns.
        serviceManager.startTempoTracking("store-42", listener);
        assertTrue(events.get(0) instanceof BDTempoError);

        serviceManager.setForegroundServiceNotification(new Notification.Builder(app, "app").build(), false);
        // With the notification set, the same call starts TempoTrackingService and reports
        // started.
        serviceManager.startTempoTracking("store-42", listener);
        waitFor(() -> events.contains("started"));
        assertEquals(TempoTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Stopping reports stopped and posts a tempo notification whose body holds tempoStop.
        serviceManager.stopTempoTracking();
        waitFor(() -> events.contains("stopped") && !server.requests("/notifications/tempo").isEmpty());
        assertTrue(server.requests("/notifications/tempo").get(0).body.contains("tempoStop"));
    }

    /** Initialises the SDK against the stand-in server; returns what the listener was given. */
    private BDError initialize(String projectId) throws InterruptedException {
        // The "none" sentinel separates a callback not yet run from success with null; a result
        // that is neither null nor a BDError fails the cast.
        AtomicReference<Object> result = new AtomicReference<>("none");
        ServiceManager.getInstance(app).initialize(projectId, server.globalConfigUrl(), result::set);
        waitFor(() -> !"none".equals(result.get()));
        return (BDError) result.get();
    }

    /**
     * Initialises and starts geotriggering through the deprecated start call (restart: in the
     * background mode that survives a reboot); Android then starts
     * the foreground service that the SDK asked for, and the rules arrive.
     */
    private BlueDotPointService startGeoTriggering(ServiceManager serviceManager, boolean restart) throws Exception {
        // Granted here so location permission checks pass whichever test calls this.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AtomicBoolean started = new AtomicBoolean();
        // Only success is recorded; an error leaves started false and waitFor times out after 30
        // seconds.
        serviceManager.sendAuthenticationRequest(PROJECT_ID, new StatusListener() {
            @Override
            public void onBlueDotPointServiceStartedSuccess() {
                started.set(true);
            }
        }, restart, server.globalConfigUrl());
        waitFor(started::get);
        // The next started service is the one the start asked for; Robolectric records it without
        // running it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BlueDotPointService.class.getName(), intent.getComponent().getClassName());
        // create and startCommand with start id 1 run the service's lifecycle as Android would;
        // get returns the instance for later intents and shadow checks.
        BlueDotPointService service = Robolectric.buildService(BlueDotPointService.class, intent)
                .create().startCommand(0, 1).get();
        // Zones appear once the rules have downloaded, and geoTriggerStart once it has been
        // posted.
        waitFor(() -> !serviceManager.getZonesAndFences().isEmpty());
        awaitLifecycle("geoTriggerStart");
        return service;
    }

    /** The stand-in server moves on: same address, new data. */
    private void restartServer(String data) {
        // The port is whatever follows the last colon of the URL; a URL ending in ":51234" gives
        // 51234.
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        server.stop();
        // Reusing the port keeps the URLs the SDK already holds pointing at the new server.
        server = new PointServer(data).start(port);
    }

    /** What the SDK wrote to its log files. */
    private String sdkLog() throws Exception {
        StringBuilder log = new StringBuilder();
        // Concatenates every file in bluelogs, each read as UTF-8.
        for (File file : new File(app.getExternalFilesDir(null), "bluelogs").listFiles()) {
            log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return log.toString();
    }

    private long ruleRequests() {
        // Rules downloads are /point posts whose body contains RulesRequest.
        return server.requests("/point").stream().filter(r -> r.body.contains("RulesRequest")).count();
    }

    private static String defaultData() throws Exception {
        // Loads /point/projects.json from the class path as text, for a test to edit and serve.
        try (InputStream in = PointServer.class.getResourceAsStream("/point/projects.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** WorkManager runs the worker now, as it does once the SDK's scheduled delay has passed. */
    private void runWorker(Class<? extends ListenableWorker> worker) throws Exception {
        // Enqueued directly with no delay; the enqueue's own result is awaited up to 10 seconds
        // before polling.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        WorkManager.getInstance(app).enqueue(request).getResult().get(10, TimeUnit.SECONDS);
        // BooleanSupplier cannot throw checked exceptions, so failures from the future are
        // rethrown as AssertionError.
        waitFor(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Finished also covers failed and cancelled, so the state is then checked to be SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState());
    }

    /** Delivers a location and waits until the zone engine has evaluated it. */
    private void deliverAndAwaitEvaluation(double latitude, double longitude) throws Exception {
        // GeoZoneEngine keeps the coroutine Job of its latest evaluation in a private field, read
        // here by reflection.
        Field jobField = GeoZoneEngine.class.getDeclaredField("job");
        jobField.setAccessible(true);
        GeoZoneEngine engine = GeoZoneEngine.getInstance(app);
        // The job from before delivery; a different job that has completed means the new location
        // was evaluated.
        Object before = jobField.get(engine);
        deliver(latitude, longitude);
        waitFor(() -> {
            try {
                Object job = jobField.get(engine);
                return job != before && ((Job) job).isCompleted();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Hands the SDK's own receiver the intent the fused location provider would send. */
    private void deliver(double latitude, double longitude) {
        // A location accurate to 10 metres and stamped with the current time goes as a
        // LocationResult to the SDK's receiver, with its update action. Idling the main looper
        // runs the receiver.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        app.sendBroadcast(new Intent(app, LocationUpdatesReceiver.class)
                .setAction(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(location))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first trigger event of the first lifecycle notification of the given type. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> awaitLifecycle(String eventType) throws InterruptedException {
        // Returns the whole notification body, not the event, of the first recorded post whose
        // first trigger event has the type; only the first event of each post is compared.
        AtomicReference<Map<String, Object>> found = new AtomicReference<>();
        waitFor(() -> {
            for (RecordedRequest request : server.requests("/notifications/lifecycle")) {
                Map<String, Object> body = (Map<String, Object>) request.json();
                Map<String, Object> event = (Map<String, Object>) ((List<Object>) body.get("triggerEvents")).get(0);
                if (eventType.equals(event.get("eventType"))) {
                    found.set(body);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    private boolean uniqueWorkExists(String name) {
        try {
            // True once any work is recorded under the unique name, whatever its state.
            return !WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private WorkInfo.State uniqueWork(String name) throws Exception {
        // State of the first WorkInfo under the name; with none, get(0) throws.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS).get(0).getState();
    }

    /**
     * Target of the custom message action.
     */
    public static class TapActivity extends Activity {
    }

    /**
     * Empty service for registerService; it does not bind.
     */
    public static class AppService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * No-op listener, so tests override only the callbacks they check.
     */
    private static class StatusListener implements ServiceStatusListener {
        @Override public void onBlueDotPointServiceStartedSuccess() { }
        @Override public void onBlueDotPointServiceError(BDError error) { }
        @Override public void onBlueDotPointServiceStop() { }
        @Override public void onRuleUpdate(List<ZoneInfo> zones) { }
    }

    /** Records the zone id of each fence check-in. */
    private static class CheckInListener implements ApplicationNotificationListener {
        private final List<String> checkIns;

        CheckInListener(List<String> checkIns) {
            this.checkIns = checkIns;
        }

        @Override
        public void onCheckIntoFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, LocationInfo location,
                                     Map<String, String> customDataMap, boolean isExitEnabled) {
            // Only fence check-ins are recorded; the other callbacks do nothing.
            checkIns.add(zoneInfo.getZoneId());
        }

        @Override public void onCheckIntoBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, LocationInfo location,
                                               Proximity proximity, Map<String, String> customDataMap, boolean isExitEnabled) { }
        @Override public void onCheckedOutFromFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, int dwellTime,
                                                    Map<String, String> customDataMap) { }
        @Override public void onCheckedOutFromBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, int dwellTime,
                                                     Map<String, String> customDataMap) { }
    }
}
