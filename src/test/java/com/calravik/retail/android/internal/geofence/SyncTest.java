/*
 * Checks plot's data sync against PlotServer: the load request uploads stored events and the
 * answer is stored, clearing data posts events first, a failed sync logs an error and arms a retry
 * alarm, a push message supplies tiles without a load request, and a large event backlog goes out
 * in batches. Each test builds a fresh PlotHarness in setUp and stops it in tearDown. Database
 * checks run through h.onDb on plot's database thread, while server checks read the requests
 * PlotServer recorded.
 */
package com.calravik.retail.android.internal.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.PlotMessagingService;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.None;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.server.Json;
import stubs.server.RecordedRequest;

/**
 * Data sync and push quick-sync against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final double MARKET_LAT = 52.3731;
    private static final double MARKET_LON = 4.8926;

    /**
     * Rebuilt for every test; the harness constructor clears the container singletons so plot
     * starts from scratch each time.
     */
    private PlotHarness h;

    @Before
    public void setUp() {
        h = new PlotHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Counts a table's rows with DatabaseUtils.queryNumEntries, run on plot's database thread
     * through onDb and returned from there.
     */
    private long rows(String table) {
        return h.onDb(() -> DatabaseUtils.queryNumEntries(h.container().databaseHelper.getDatabase(), table));
    }

    /**
     * Types of the events still in the local store; uploaded events leave it, so a missing type
     * after a sync means it was sent.
     */
    private Set<String> storedEventTypes() {
        return h.onDb(() -> h.container().logEntryDao.getEvents().stream().map(Event::getType).collect(Collectors.toSet()));
    }

    @Test
    public void syncUploadsStoredEventsAndStoresTheLoadedNotifications() {
        h.startAt(MARKET_LAT, MARKET_LON);

        List<RecordedRequest> loads = h.server.requests("/storeEventsAndLoadNotifications");
        assertEquals(1, loads.size());
        RecordedRequest load = loads.get(0);
        assertEquals(200, load.status);
        // Basic auth with an empty user name and the public token as password, that is Base64 of
        // ":" followed by the token.
        assertEquals("Basic " + Base64.getEncoder().encodeToString((":" + h.server.publicToken()).getBytes()),
                load.header("authorization"));
        // The load request carries the position plot started at, so the market latitude appears in
        // its body.
        assertTrue(load.body, load.body.contains("\"latitude\":52.3731"));
        Set<Object> uploaded = h.server.events().stream().map(e -> e.get("eventType")).collect(Collectors.toSet());
        assertTrue(uploaded.toString(), uploaded.contains("enable_service"));
        // Uploaded events leave the store.
        assertFalse(storedEventTypes().contains("enable_service"));

        // The FlatBuffer answer is stored: the tiles, their notifications and the settings.
        assertEquals(9, rows("geohash"));
        assertEquals(3, rows("notification"));
        assertEquals(3, rows("campaign"));
        // The position the notifications were synced for equals the start position within 1e-6
        // degrees.
        GeoPoint synced = h.onDb(() -> h.container().preferences.getNotificationsLocation().get());
        assertEquals(MARKET_LAT, synced.latitude, 1e-6);
        assertTrue(h.onDb(() -> h.container().preferences.getStoreEvents().getOrElse(false)));
    }

    @Test
    public void clearingAllDataPostsTheStoredEventsFirst() {
        h.startAt(MARKET_LAT, MARKET_LON);
        // The market notification posted at start leaves a notification_sent event and one
        // cooldown row.
        assertTrue(storedEventTypes().contains("notification_sent"));
        assertEquals(1, rows("cooldown"));

        // The upload happens off the test thread, so the test waits for the /storeEvents request
        // before checking that the cooldown table was emptied.
        h.plot.clearAllData();
        h.waitFor("storeEvents", () -> !h.server.requests("/storeEvents").isEmpty());
        RecordedRequest store = h.server.requests("/storeEvents").get(0);
        assertEquals(200, store.status);
        assertTrue(store.body, store.body.contains("\"eventType\":\"notification_sent\""));
        assertEquals(0, rows("cooldown"));
    }

    @Test
    public void failedSyncLogsAnErrorAndRetries() {
        // The server cannot be reached at first.
        h.server.stop();
        h.startAt(MARKET_LAT, MARKET_LON);
        assertTrue(storedEventTypes().contains("error"));
        assertEquals(0, rows("notification"));
        // The retry alarm is 30 minutes out; the range up to 1,800,000 ms allows up to 10 s of
        // elapsed time since it was armed.
        long retry = h.alarmDelay("com.calravik.job.dataupdate-retry");
        assertTrue("retry in " + retry, retry > 1790_000 && retry <= 1800_000);

        // Back up, the retry loads the notifications and uploads the error event.
        h.server.start(h.port);
        // Restarting on the same port keeps the stored base URL valid; waiting here keeps the
        // match and location intervals from throttling the retry run.
        h.awaitNextRunAllowed();
        h.fireAlarm("com.calravik.job.dataupdate-retry");
        h.awaitMatchRun();
        List<RecordedRequest> loads = h.server.requests("/storeEventsAndLoadNotifications");
        assertEquals(1, loads.size());
        assertEquals(200, loads.get(0).status);
        assertEquals(3, rows("notification"));
        assertTrue(h.server.events().stream().anyMatch(e -> "error".equals(e.get("eventType"))));
    }

    @Test
    @Config(shadows = PlotHarness.PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
    public void pushMessageStartsAMatchRunWithThePushedTiles() {
        // Without a location the first runs load nothing from the server.
        h.startWithTestLocation(MARKET_LAT, MARKET_LON);
        // startWithTestLocation denies location for the first runs, so no load request has been
        // made yet.
        assertEquals(0, h.server.requests("/storeEventsAndLoadNotifications").size());

        // FCM hands the message to the SDK's messaging service.
        HashMap<String, String> data = new HashMap<>();
        data.put("plot_v2", h.server.pushPayload(MARKET_LAT, MARKET_LON));
        Robolectric.setupService(PlotMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("plot@fcm.googleapis.com").setData(data).build());
        // advance(0) runs what the messaging service posted to the main looper and drains the
        // database thread before waiting for the match run.
        h.advance(0);
        h.awaitMatchRun();

        // The pushed tiles are stored and matched without a request to the server.
        assertEquals(0, h.server.requests("/storeEventsAndLoadNotifications").size());
        assertEquals(3, rows("notification"));
        assertTrue(h.postedStartingWith("Welcome to the market square"));
    }

    @Test
    public void eventsBeyondOneBatchGoOutInBatchesAndLeaveTheStore() {
        h.setLocation(MARKET_LAT, MARKET_LON);
        h.start();
        // Each attribution event comes with a location_acquired event: more than one batch of 100.
        for (int i = 0; i < 60; i++) {
            // 60 attribution events, each with a location_acquired event, give about 120 stored
            // events.
            h.plot.sendAttributionEvent("purchase", "item-" + i);
        }
        h.advance(0);
        Set<String> stored = h.onDb(() -> h.container().logEntryDao.getEvents().stream()
                .map(Event::getId).collect(Collectors.toSet()));
        assertTrue(stored.size() > 100);

        // The sync sends one batch with the load; the rest go out to /storeEvents, batch by batch.
        h.advance(6000);
        h.awaitMatchRun();
        // Waits until every stored id has reached the server, matched by each uploaded event's
        // localId.
        h.waitFor("all batches", () -> h.server.events().stream().map(e -> e.get("localId"))
                .collect(Collectors.toSet()).containsAll(stored));
        // Events-array sizes for every request whose path contains /storeEvents, which includes
        // the combined load request.
        List<Integer> batches = h.server.requests().stream().filter(r -> r.path.contains("/storeEvents"))
                .map(r -> Json.array(Json.object(r.json()).get("events")).size()).collect(Collectors.toList());
        // Events logged while the sync starts may join the stored ones.
        int total = batches.stream().mapToInt(Integer::intValue).sum();
        // The total is at least the stored count and at most 200, so two batches cover it.
        assertTrue(batches.toString(), total >= stored.size() && total <= 200);
        // The load request carries exactly 100 and /storeEvents the rest; for 121 events this
        // gives [100, 21].
        assertEquals(Arrays.asList(100, total - 100), batches);
        Set<String> left = h.onDb(() -> h.container().logEntryDao.getEvents().stream()
                .map(Event::getId).collect(Collectors.toSet()));
        // Only ids stored before the sync must be gone; events logged afterwards may remain.
        left.retainAll(stored);
        assertEquals(Collections.emptySet(), left);
    }
}
