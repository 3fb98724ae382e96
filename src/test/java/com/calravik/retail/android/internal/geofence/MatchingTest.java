package com.calravik.retail.android.internal.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.GeotriggerHandlerBroadcastReceiverAsync;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.scheduler.LocationProviders;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Monitoring and matching: positions from Android's LocationManager, the scheduled
 * location and dwell alarms, and external region triggers start match runs over the
 * notifications loaded from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest {
    private static final double MARKET_LAT = 52.3731;
    private static final double MARKET_LON = 4.8926;

    private PlotHarness h;

    @Before
    public void setUp() {
        h = new PlotHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void locationInsideRegionPostsItsNotificationOnceAndOutsideNothing() {
        // Enabling on first run starts a match run after 5 s.
        h.startAt(MARKET_LAT, MARKET_LON);
        // No Play services here, so the LocationManager backend runs.
        assertTrue(h.container().deviceFeatures instanceof LocationProviders);
        // After the sync it arms the hourly fallback location alarm.
        long slc = h.alarmDelay("com.calravik.fallback-slc");
        assertTrue("fallback location in " + slc, slc > 3590_000 && slc <= 3600_000);

        List<Notification> posted = h.posted();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Plot-channel", n.getChannelId());
        assertEquals("Welcome to the market square! Show this message for 10% off today.",
                shadowOf(n).getContentText().toString());
        assertNotNull(n.contentIntent);
        List<SentNotification> sent = new ArrayList<>(h.query(h.plot::getSentNotifications));
        assertEquals(1, sent.size());
        assertEquals("market-square-offer", sent.get(0).data);

        // Outside, then inside again within the campaign's one-hour cooldown.
        h.scheduledLocation(52.3500, 4.9500);
        h.scheduledLocation(MARKET_LAT, MARKET_LON);
        assertEquals(1, h.posted().size());
    }

    @Test
    public void dwellNotificationWaitsForItsDwellTime() {
        // A corner of the park polygon, whose campaign asks for 5 minutes of dwelling.
        h.startAt(52.3610, 4.8830);
        assertEquals(0, h.posted().size());
        long delay = h.alarmDelay("com.calravik.job.dwell");
        assertTrue("dwell alarm in " + delay, delay > 290_000 && delay <= 300_000);

        // Robolectric moves the elapsed clock but not the wall clock that the dwelling expiry is
        // kept in, so the stored expiry is moved back by the 5 minutes instead.
        h.onDb(() -> h.container().databaseHelper.getDatabase()
                .execSQL("UPDATE notification_dwelling SET expires = expires - 300"));
        h.awaitNextRunAllowed();
        h.fireAlarm("com.calravik.job.dwell");
        h.awaitMatchRun();
        assertEquals(1, h.posted().size());
        assertEquals("Enjoying the park? Our cafe is just around the corner.",
                shadowOf(h.posted().get(0)).getContentText().toString());
    }

    /** The app's geotrigger handler, declared for <package>.plot.HandleGeotriggers. */
    public static final class AppGeotriggerHandler extends GeotriggerHandlerBroadcastReceiverAsync {
        static final List<Geotrigger> received = new CopyOnWriteArrayList<>();

        @Override
        public void handleGeotriggers(List<Geotrigger> geotriggers, GeotriggerHandlerCallback callback) {
            received.addAll(geotriggers);
            callback.passGeotriggers(geotriggers);
        }
    }

    @Test
    public void regionTriggerHandsTheGeotriggerToTheAppsHandlerAndRecordsIt() {
        AppGeotriggerHandler.received.clear();
        h.declareReceiver(AppGeotriggerHandler.class, "plot.HandleGeotriggers");
        h.startAt(52.3791, 4.9003);
        // The station's geotrigger is an external region: the app reports it with its properties.
        h.plot.sendRegionTrigger(Collections.singletonList(Collections.singletonMap("platform", "2b")),
                TriggerType.ENTER, Collections.<String, String>emptyMap());
        h.waitFor("handled geotrigger", () -> !AppGeotriggerHandler.received.isEmpty());
        h.waitFor("recorded geotrigger", () ->
                h.query(h.plot::getSentGeotriggers).stream().anyMatch(g -> g.dateOpened > 0));

        assertEquals(1, AppGeotriggerHandler.received.size());
        Geotrigger geotrigger = AppGeotriggerHandler.received.get(0);
        assertEquals("Arrived at the station", geotrigger.getName());
        assertEquals("2b", geotrigger.getTriggerProperties().get("platform"));
        // A geotrigger posts no notification; it is recorded as sent and handled, with its events.
        assertEquals(0, h.posted().size());
        Set<String> events = h.onDb(() -> h.container().logEntryDao.getEvents().stream()
                .map(Event::getType).collect(Collectors.toSet()));
        assertTrue(events.toString(), events.containsAll(Arrays.asList("geotrigger_sent", "geotrigger_handled")));

        // An intent made to test the handler runs it too, and its result can be looked up.
        Intent test = GeotriggerHandlerBroadcastReceiverAsync.createTestHandlerIntent(h.context, Collections.singletonList(geotrigger));
        new AppGeotriggerHandler().onReceive(h.context, test);
        assertEquals(Collections.singletonList(geotrigger), GeotriggerHandlerBroadcastReceiverAsync.getTestedGeotriggersForIntent(test));
    }

    @Test
    @Config(shadows = PlotHarness.PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
    public void everyActivityTransitionIsRecorded() {
        h.startAt(MARKET_LAT, MARKET_LON);
        // Leaving walking for still comes as one intent; later still is left and entered again.
        transitions(new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 0),
                new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0));
        transitions(new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 0));
        transitions(new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0));
        h.waitFor("two activity changes", () -> h.onDb(() -> h.container().logEntryDao.getEvents().stream()
                .filter(e -> e.getType().equals("activity_changed")).count() == 2));
    }

    private void transitions(ActivityTransitionEvent... events) {
        Intent intent = new Intent("INTENT_ACTIVITY_DETECTION", null, h.context, PlotBroadcastHandler.class);
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Arrays.asList(events)), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        new PlotBroadcastHandler().onReceive(h.context, intent);
    }
}
