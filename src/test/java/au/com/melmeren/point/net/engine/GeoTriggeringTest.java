/*
 * Drives the SDK end to end under Robolectric against a local test server for rules and
 * notifications. initialise starts the SDK on a single-thread executor, waits for its sdkInit
 * lifecycle post and records every geotrigger broadcast; each test then starts geotriggering,
 * either as a foreground service with a notification or through the periodic worker without one.
 * Location fixes enter through the SDK's location receiver via deliver, and results are checked on
 * the listener's recorded calls, the server's recorded requests, broadcasts, posted system
 * notifications and the pending events kept in the database. Because that work runs on other
 * threads, checks poll with waitFor, and the lists they read are thread-safe.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.SdkTestSupport.ZONE_ID;
import static au.com.melmeren.point.net.engine.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.action.URLAction;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.data.RainbowNotificationsDb;

import com.google.android.gms.location.LocationResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.PointServer;
import stubs.server.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GeoTriggeringTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final PointServer server = new PointServer().start(0);
    /**
     * Filled by listener callbacks on SDK threads while waitFor polls it from the test thread,
     * hence a copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<Intent> geoTriggerBroadcasts = new CopyOnWriteArrayList<>();
    /**
     * Time of the last delivered fix; 0 until the first deliver call in a test.
     */
    private long fixTime;

    @Before
    public void initialise() throws Exception {
        SdkTestSupport.initialiseSdk(app, server, Executors.newSingleThreadExecutor());
        // Setup is finished only once the server has received a lifecycle post mentioning sdkInit.
        waitFor(() -> server.requests("/notifications/lifecycle").stream().anyMatch(r -> r.body.contains("sdkInit")));
        // Geotrigger broadcasts go through the local broadcast manager; each one is kept for the
        // zoneEntry and zoneExit checks.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                geoTriggerBroadcasts.add(intent);
            }
        }, new IntentFilter("io.bluedot.point.GEOTRIGGER"));
    }

    @After
    public void tearDown() throws Exception {
        // Cancelling all work keeps a periodic worker scheduled by one test from running on into
        // the next.
        WorkManager.getInstance(app).cancelAllWork();
        SdkTestSupport.tearDown(app, server);
    }

    @Test
    public void startWithNotificationRunsServiceAndDownloadsRules() throws Exception {
        Notification notification = new Notification.Builder(app, "geo").build();
        BlueDotPointService service = startService(notification);

        // The service runs in the foreground with the exact notification handed to the builder.
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
        assertTrue(GeoTriggeringService.isRunning());
        // Starting triggers exactly one rules download from /point, which holds two rules and a
        // zone with two fences.
        assertEquals(1, server.requests("/point").size());
        assertEquals(2, GeoZoneEngine.getInstance(app).getRules().size());
        assertTrue(ServiceManager.getInstance(app).getZonesAndFences().stream()
                .anyMatch(zone -> ZONE_ID.equals(zone.getZoneId()) && zone.getFences().size() == 2));
        waitFor(() -> server.requests("/notifications/lifecycle").stream()
                .anyMatch(r -> r.body.contains("\"geoTriggerStart\"")));
    }

    @Test
    public void locationInsideFenceFiresActionsNotifiesAndKeepsPendingEvent() throws Exception {
        ServiceManager.getInstance(app).subscribeForApplicationNotification(listener);
        startService(new Notification.Builder(app, "geo").build());

        deliver(-37.8183, 144.9671); // the entrance circle's centre

        waitFor(() -> calls.contains("checkIntoFence Harbour Store"));
        waitFor(() -> !server.requests("/notifications/trigger").isEmpty());
        RecordedRequest entry = server.requests("/notifications/trigger").get(0);
        // The first trigger post is the entry, sent as JSON with notificationType ENTRY.
        assertEquals("ENTRY", ((Map<?, ?>) entry.json()).get("notificationType"));
        waitFor(() -> geoTriggerBroadcasts.stream().anyMatch(i -> i.hasExtra("zoneEntry")));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "Welcome to the Harbour Store".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // The entry is kept as one pending fence event until the matching check-out.
        waitFor(() -> pendingFenceEvents() == 1);
    }

    @Test
    public void urlActionWhoseUrlCannotBeMadeValidOpensNothing() {
        URLAction action = new URLAction();
        // A data URL is given, and running the action starts no activity.
        action.setUrl("data:text/plain,hi");
        new ActionRunner(app, action).run();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void leavingFenceChecksOutAndPostsExit() throws Exception {
        ServiceManager.getInstance(app).subscribeForApplicationNotification(listener);
        startService(new Notification.Builder(app, "geo").build());
        deliver(-37.8183, 144.9671);
        // Waiting for the pending event makes sure the entry is stored before the fixes that lead
        // to the exit arrive.
        waitFor(() -> pendingFenceEvents() == 1);

        // Two fixes about 270 m north of the entrance circle, well past the checkout distance.
        deliver(-37.8150, 144.9671);
        deliver(-37.8150, 144.9672);

        waitFor(() -> calls.contains("checkedOutFromFence Harbour Store"));
        waitFor(() -> server.requests("/notifications/trigger").size() == 2);
        // The second trigger post is the exit, carrying a fenceExited event.
        RecordedRequest exit = server.requests("/notifications/trigger").get(1);
        assertEquals("EXIT", ((Map<?, ?>) exit.json()).get("notificationType"));
        assertTrue(exit.body, exit.body.contains("\"fenceExited\""));
        waitFor(() -> geoTriggerBroadcasts.stream().anyMatch(i -> i.hasExtra("zoneExit")));
        // The exit removes the pending event that the entry created.
        assertEquals(0, pendingFenceEvents());
    }

    @Test
    public void fenceDroppedFromRulesChecksOutOnRefresh() throws Exception {
        startService(new Notification.Builder(app, "geo").build());
        deliver(-37.8183, 144.9671);
        waitFor(() -> pendingFenceEvents() == 1);
        // Sets a last known passive location at the same northern point used to leave the fence,
        // so a position is at hand for the check-out.
        Location last = new Location(LocationManager.PASSIVE_PROVIDER);
        last.setLatitude(-37.8150);
        last.setLongitude(144.9671);
        last.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, last);

        // With an empty trigger set the entered fence is no longer among the triggers, and
        // refreshing checks out of it.
        CheckoutEngine.getInstance(app).refreshTriggers(java.util.Collections.emptySet());

        waitFor(() -> server.requests("/notifications/trigger").size() == 2);
        assertTrue(server.requests("/notifications/trigger").get(1).body.contains("\"fenceExited\""));
        assertEquals(0, pendingFenceEvents());
    }

    @Test
    public void beaconDetectedChecksInAndLostChecksOut() throws Exception {
        // The device is made to report Bluetooth LE support before the service starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ServiceManager.getInstance(app).subscribeForApplicationNotification(listener);
        startService(new Notification.Builder(app, "geo").build());

        deliver(-37.8000, 144.9900); // at the kiosk beacon
        waitFor(() -> calls.contains("checkIntoBeacon Riverside Kiosk"));
        waitFor(() -> server.requests("/notifications/trigger").size() == 1);
        assertTrue(server.requests("/notifications/trigger").get(0).body.contains("\"beaconDetected\""));
        // false selects pending beacon events rather than fence ones.
        waitFor(() -> pendingEvents(false) == 1);

        deliver(-37.8000, 145.0100); // about 1.8 km east, out of the beacon's reach
        waitFor(() -> calls.contains("checkedOutFromBeacon Riverside Kiosk"));
        waitFor(() -> server.requests("/notifications/trigger").size() == 2);
        RecordedRequest exit = server.requests("/notifications/trigger").get(1);
        assertEquals("EXIT", ((Map<?, ?>) exit.json()).get("notificationType"));
        assertTrue(exit.body, exit.body.contains("\"beaconLost\""));
    }

    @Test
    public void stopWithoutNotificationEndsWorkerClearsZonesAndCallsBack() throws Exception {
        // A non-null sentinel, so a callback that sets null can be told from no callback at all.
        AtomicReference<Object> result = new AtomicReference<>("none");
        GeoTriggeringService.builder().start(app, result::set);
        // The start callback has already run by the time start returns, with a null result.
        assertNull(result.get());
        // Without a notification the periodic GeoTriggeringWorker runs the engine.
        waitFor(() -> !ServiceManager.getInstance(app).getZonesAndFences().isEmpty());

        // Resets the sentinel so the wait below sees only the stop callback.
        result.set("none");
        GeoTriggeringService.stop(app, result::set);

        waitFor(() -> !"none".equals(result.get()));
        assertNull(result.get());
        assertFalse(GeoTriggeringService.isRunning());
        // The unique GEOTRIGGERING_WORK entry finished as SUCCEEDED rather than being left
        // scheduled.
        assertEquals(WorkInfo.State.SUCCEEDED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("GEOTRIGGERING_WORK").get().get(0).getState());
        // Stopping clears the zones that the worker had loaded.
        assertTrue(ServiceManager.getInstance(app).getZonesAndFences().isEmpty());
        waitFor(() -> server.requests("/notifications/lifecycle").stream()
                .anyMatch(r -> r.body.contains("\"geoTriggerStop\"")));
    }

    private int pendingFenceEvents() {
        return pendingEvents(true);
    }

    /** The pending fence (or beacon) events the SDK keeps for the check-out. */
    private int pendingEvents(boolean fences) {
        // Reads through the DAO with runBlocking; its InterruptedException is rethrown as an
        // AssertionError so callers need no throws clause.
        try {
            return ((List<?>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> fences
                    ? RainbowNotificationsDb.getDatabase(app).appStateDao().getPendingFenceEvents(continuation)
                    : RainbowNotificationsDb.getDatabase(app).appStateDao().getPendingBeaconEvents(continuation))).size();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** An app's listener for check-ins and check-outs. */
    private final ApplicationNotificationListener listener = new ApplicationNotificationListener() {
        // Each callback records the kind of event and the zone name, which the tests wait for in
        // calls.
        @Override
        public void onCheckIntoFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, LocationInfo location,
                                     Map<String, String> customDataMap, boolean isExitEnabled) {
            calls.add("checkIntoFence " + zoneInfo.getZoneName());
        }

        @Override
        public void onCheckIntoBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, LocationInfo location,
                                      Proximity proximity, Map<String, String> customDataMap, boolean isExitEnabled) {
            calls.add("checkIntoBeacon " + zoneInfo.getZoneName());
        }

        @Override
        public void onCheckedOutFromFence(FenceInfo fenceInfo, ZoneInfo zoneInfo, int dwellTime,
                                          Map<String, String> customDataMap) {
            calls.add("checkedOutFromFence " + zoneInfo.getZoneName());
        }

        @Override
        public void onCheckedOutFromBeacon(BeaconInfo beaconInfo, ZoneInfo zoneInfo, int dwellTime,
                                           Map<String, String> customDataMap) {
            calls.add("checkedOutFromBeacon " + zoneInfo.getZoneName());
        }
    };

    /** Android starts the foreground service that the SDK asked for; the rules then arrive. */
    private BlueDotPointService startService(Notification notification) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>("none");
        // Passing a notification makes the SDK ask for a service start rather than scheduling the
        // worker.
        GeoTriggeringService.builder().notification(notification).notificationId(55).start(app, result::set);
        assertNull(result.get());
        // Robolectric only records the start request; the next started service must be the SDK's
        // service class.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BlueDotPointService.class.getName(), started.getComponent().getClassName());
        // The service is built, created and given one start command by hand, as Android would do.
        BlueDotPointService service = Robolectric.buildService(BlueDotPointService.class, started)
                .create().startCommand(0, 1).get();
        // Returns once the rules have arrived and zones are loaded.
        waitFor(() -> !ServiceManager.getInstance(app).getZonesAndFences().isEmpty());
        return service;
    }

    /**
     * Hands the SDK's own receiver the intent the fused location provider would send. The fixes
     * come a minute apart, as the location job asks for them, the last one now.
     */
    private void deliver(double latitude, double longitude) {
        // First fix ten minutes before now, then a minute per call: in
        // leavingFenceChecksOutAndPostsExit the three fixes sit at ten, nine and eight minutes
        // ago.
        fixTime = fixTime == 0 ? System.currentTimeMillis() - 10 * 60_000L : fixTime + 60_000L;
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(fixTime);
        // An explicit intent to the SDK's own receiver, with the LocationResult under the extra
        // key a fused-provider update carries it in.
        Intent intent = new Intent(app, LocationUpdatesReceiver.class)
                .setAction(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(java.util.Collections.singletonList(location)));
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper; idling it runs the receiver before
        // deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
