/*
 * Checks that geotriggering start and stop each reach the server as lifecycle notifications, and
 * that a notification which fails to post is stored and retried, while one more than a week old is
 * dropped. Both tests initialise the SDK through SdkTestSupport with a HeldExecutor as
 * WorkManager's task executor. The retry test can then keep enqueued work from running while the
 * server is stopped, and release it once the server listens again. Assertions read the event types
 * the server recorded and count table rows with raw SQL.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import au.com.melmeren.point.data.EventsPersistence;
import au.com.melmeren.point.data.RainbowNotificationsDb;
import au.com.melmeren.point.model.EventNotification;
import au.com.melmeren.point.model.LifecycleNotification;
import au.com.melmeren.point.model.NotificationType;
import au.com.melmeren.point.model.TriggerEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import stubs.server.PointServer;
import stubs.server.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LifecycleAndRetryTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a free port.
     */
    private final PointServer server = new PointServer().start(0);
    /**
     * Shared with WorkManager as its task executor; tasks run on one background thread unless
     * hold() queues them.
     */
    private final SdkTestSupport.HeldExecutor workTasks = new SdkTestSupport.HeldExecutor();
    private final Notification notification = new Notification.Builder(app, "geo").build();

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.tearDown(app, server);
    }

    @Test
    public void geoTriggeringStartAndStopArePosted() throws Exception {
        SdkTestSupport.initialiseSdk(app, server, workTasks);
        // The "none" sentinel tells a callback that has not yet run apart from one that reported
        // success with null.
        AtomicReference<Object> result = new AtomicReference<>("none");
        GeoTriggeringService.builder().notification(notification).start(app, result::set);
        // Null straight after the call means the start callback ran, with no error, before start
        // returned.
        assertNull(result.get());
        waitFor(() -> lifecycleEvents().contains("geoTriggerStart"));

        // Android runs the foreground service that the start asked for.
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records the start request, so the test creates the service and delivers
        // the intent itself; the stop intent later uses start id 2.
        Robolectric.buildService(BlueDotPointService.class, started).create().startCommand(0, 1);
        waitFor(GeoTriggeringService::isRunning);

        // The sentinel is set back so that the wait below sees the stop call's own null result.
        result.set("none");
        GeoTriggeringService.stop(app, result::set);
        waitFor(() -> lifecycleEvents().contains("geoTriggerStop"));
        Intent stop = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BlueDotPointService.class, stop).create().startCommand(0, 2);
        waitFor(() -> result.get() == null);
    }

    @Test
    public void failedNotificationIsKeptAndRetriedAndWeekOldOneIsDropped() throws Exception {
        SdkTestSupport.initialiseSdk(app, server, workTasks);
        waitFor(() -> lifecycleEvents().contains("sdkInit") && storedCount() == 0);

        // The server cannot be reached while geotriggering starts: the event is kept.
        int port = server.port();
        // Holding keeps WorkManager's enqueue and scheduling tasks queued, so no retry can run
        // against the stopped server; the saved port lets the restarted server keep the same
        // address.
        workTasks.hold();
        server.stop();
        GeoTriggeringService.builder().notification(notification).start(app, error -> { });
        // One row: the geoTriggerStart notification that could not be posted.
        waitFor(() -> storedCount() == 1);

        // One is left from more than a week ago.
        AppInfoProvider appInfo = new AppInfoProvider(app);
        // Eight days back, older than the week after which the test expects a stored notification
        // to be dropped.
        Instant old = Instant.now().minus(Duration.ofDays(8));
        AppState appState = new AppState(LocationPermission.ALWAYS, 80, null, AppRunState.FOREGROUND, false);
        EventNotification weekOld = new LifecycleNotification(NotificationType.LIFECYCLE, appInfo.getAppInfo(),
                Collections.singletonList(new TriggerEvent.SdkInitEvent(appState, old, "week-old")),
                UUID.randomUUID(), appInfo.getDeviceInfo(), UUID.fromString(SdkTestSupport.PROJECT_ID), old, 0,
                UUID.randomUUID());
        EventsPersistence dao = RainbowNotificationsDb.getDatabase(app).appStateDao();
        // dao.save is a suspend function; runBlocking supplies its continuation c and blocks until
        // the row is written.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> dao.save(weekOld, c));
        assertEquals(2, storedCount());

        // Back online, WorkManager runs NotificationRetryWorker.
        server.start(port);
        workTasks.resume();
        // Both rows gone: the failed one was posted, and the week-old one was removed without
        // being posted.
        waitFor(() -> storedCount() == 0 && lifecycleEvents().contains("geoTriggerStart"));
        List<RecordedRequest> posts = server.requests("/notifications/lifecycle");
        // The last recorded post is the retried one; retryCount 1 shows one earlier failed
        // attempt.
        Map<?, ?> retried = (Map<?, ?>) posts.get(posts.size() - 1).json();
        assertEquals(1, ((Number) retried.get("retryCount")).intValue());
        assertTrue(posts.stream().noneMatch(r -> r.body.contains("week-old")));
    }

    /** Lifecycle notifications the SDK keeps in its database. */
    private long storedCount() {
        // Reads through Room's open helper rather than the DAO; COUNT(*) always yields one row, so
        // moveToFirst succeeds even on an empty table.
        try (Cursor cursor = RainbowNotificationsDb.getDatabase(app).getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM lifecycle_notification_event_entity")) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private List<String> lifecycleEvents() {
        // One entry per recorded post, in recorded order, taken from the eventType of its first
        // trigger event only.
        return server.requests("/notifications/lifecycle").stream().map(r -> {
            Map<?, ?> body = (Map<?, ?>) r.json();
            return String.valueOf(((Map<?, ?>) ((List<?>) body.get("triggerEvents")).get(0)).get("eventType"));
        }).collect(Collectors.toList());
    }

}
