/*
 * Runs Tempo tracking end to end under Robolectric, with a local stub server recording what the
 * SDK posts. A builder starts the foreground TempoTrackingService. The test then hands a location
 * straight to the tracker callback held by ServiceManagerWorker, and reads the server's recorded
 * /notifications/tempo requests to see which events went out. Each test needs the SDK set up
 * before it and torn down after it. The first test walks through start, update, a rejected second
 * start and stop. The second sees an unknown destination end tracking with an error broadcast.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import au.com.melmeren.point.TempoAlreadyInProgressError;
import au.com.melmeren.point.TempoInvalidDestinationIdError;

import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.PointServer;
import stubs.server.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TempoTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own stub server and
     * notification.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private final PointServer server = new PointServer().start(0);
    private final Notification notification = new Notification.Builder(app, "tempo").build();

    @Before
    public void initialise() throws Exception {
        // Hands the SDK set-up the stub server and a single-thread executor; every TempoService
        // call below depends on this having run first.
        SdkTestSupport.initialiseSdk(app, server, Executors.newSingleThreadExecutor());
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.tearDown(app, server);
    }

    @Test
    public void tempoPostsUpdatesRejectsSecondStartAndPostsStop() throws Exception {
        // Starts as a non-null marker, so the null check after start proves the callback ran with
        // no error rather than never ran.
        AtomicReference<Object> result = new AtomicReference<>("none");
        TempoService.builder().destinationId("store-42").notification(notification).notificationId(77)
                .start(app, result::set);
        // Passing here means the callback had already been called with null before start returned.
        assertNull(result.get());

        // Android runs the foreground service with the notification it was handed.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TempoTrackingService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request; building the service from that intent and
        // calling onStartCommand is what makes it go to the foreground.
        TempoTrackingService service = Robolectric.buildService(TempoTrackingService.class, started)
                .create().startCommand(0, 1).get();
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
        // The 77 passed to the builder is the id reported back for the foreground notification.
        assertEquals(77, TempoService.foregroundNotificationId(app));

        // An update goes out only after a location arrives, and it is posted off the test thread,
        // so waitFor polls for it.
        deliverFusedLocation();
        waitFor(() -> server.requests("/notifications/tempo").size() == 1);
        Map<String, Object> update = event(server.requests("/notifications/tempo").get(0));
        assertEquals("tempoUpdate", update.get("eventType"));
        assertEquals("store-42", update.get("destinationId"));

        // A second start while the first session runs reuses the same result holder, which now
        // receives TempoAlreadyInProgressError instead of null.
        TempoService.builder().destinationId("store-42").notification(notification).start(app, result::set);
        assertTrue(result.get() instanceof TempoAlreadyInProgressError);

        // Stop returns null, then a second recorded request (index 1) carries the stop event, and
        // isRunning turns false only later.
        assertNull(TempoService.stop(app));
        waitFor(() -> server.requests("/notifications/tempo").size() == 2);
        Map<String, Object> stop = event(server.requests("/notifications/tempo").get(1));
        assertEquals("tempoStop", stop.get("eventType"));
        assertEquals("stoppedByCustomerApp", stop.get("stopReason"));
        waitFor(() -> !TempoService.isRunning(app));
    }

    @Test
    public void unknownDestinationStopsTempoWithInvalidDestinationError() throws Exception {
        AtomicReference<Object> error = new AtomicReference<>();
        // The receiver is registered before start, so the error broadcast on the Tempo action
        // cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error.set(intent.getParcelableExtra("tempoError"));
            }
        }, new IntentFilter("io.bluedot.point.TEMPO"));
        // The assertions below show this destination id ends in TempoInvalidDestinationIdError,
        // unlike the one in the first test.
        TempoService.builder().destinationId("store-99").notification(notification).start(app, e -> { });

        // The error surfaces only once a location makes the SDK post to the server.
        deliverFusedLocation();
        waitFor(() -> error.get() != null);
        assertTrue(error.get() instanceof TempoInvalidDestinationIdError);
        waitFor(() -> !TempoService.isRunning(app));
    }

    /**
     * Play services' fused provider is not here: hand the LocationCallback that TempoLocationTracker
     * registered with it the LocationResult the provider would send.
     */
    private void deliverFusedLocation() throws Exception {
        // A fix stamped with the current time and 10 m accuracy.
        Location location = new Location("fused");
        location.setLatitude(-37.8183);
        location.setLongitude(144.9671);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        // The private field is found by name through reflection, so renaming it in
        // ServiceManagerWorker breaks this helper at run time rather than at compile time.
        Field field = ServiceManagerWorker.class.getDeclaredField("tempoService");
        field.setAccessible(true);
        TempoTracker callback = (TempoTracker) field.get(ServiceManagerWorker.getInstance(app));
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> event(RecordedRequest request) {
        // Only the first entry of triggerEvents is read, so each request is taken to carry the one
        // event under test.
        Map<String, Object> body = (Map<String, Object>) request.json();
        return (Map<String, Object>) ((List<Object>) body.get("triggerEvents")).get(0);
    }
}
