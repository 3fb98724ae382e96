/*
 * Tests the library's public PlotInterface by starting it through a PlotHarness in a Robolectric
 * app, calling one method, and then looking for that call's effect. The effect can be a stored
 * preference, a database row, an event stored locally or already uploaded to h.server, a posted
 * notification, a broadcast, a started activity or service, or a callback. Work moves back and
 * forth between the main looper and a database thread. So tests follow calls with settle(), poll
 * conditions with waitFor(), and run blocking list queries through offMain() so the main looper
 * keeps delivering answers. Nested receivers, an addon and a config hook play the app's side and
 * record what they see in static synchronized lists. Every test that uses them declares or
 * registers them before start.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calravik.retail.android.internal.di.ServiceContainer;
import com.calravik.retail.android.internal.geofence.PlotHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each PlotInterface call goes from Plot through PlotBroadcastHandler to the handler that
 * ServiceContainer registers for it, and the handler's effect shows (setting, row, broadcast,
 * notification, callback).
 */
@RunWith(RobolectricTestRunner.class)
public class PlotInterfaceTest {

    /**
     * Created fresh in setUp and stopped in tearDown, so no harness state carries from one test to
     * the next; its context, server, database thread and posted notifications are all reached
     * through it.
     */
    private PlotHarness h;
    private Application context;
    /**
     * Null until start() runs, so every test that calls the interface must call start first.
     */
    private PlotInterface plot;

    @Before
    public void setUp() throws Exception {
        // Each test starts the library afresh in its own app, talking to the stand-in server.
        h = new PlotHarness();
        context = h.context;
        // Location is granted only where a test puts the device somewhere (at).
        h.denyLocation();
        // These recorder lists are static and outlive each test instance, so they are emptied
        // here. The TestSentReceiver and TestOpenedReceiver lists are not cleared here; the one
        // test that uses them clears them itself.
        TestAddon.calls.clear();
        TestNotificationFilter.seen.clear();
        TestGeotriggerHandler.seen.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Drains whatever main-looper and database work the test left queued before the harness is
        // stopped.
        settle();
        h.stop();
    }

    /**
     * Builds the smallest configuration these tests use: a public token plus the debug flag.
     * Callers chain extra keys such as enableOnFirstRun with put, which returns the same object.
     * The token is what TestAddon records, so its onInit entry reads "init:" followed by this
     * token.
     */
    private static JSONObject config(boolean debug) throws Exception {
        return new JSONObject().put("publicToken", "example-public-token-7f3a").put("debug", debug);
    }

    private void start(JSONObject config) throws Exception {
        // start returns a handle whose plot field is the interface under test; settling right
        // after lets startup work, such as the first events and the integration check, finish
        // before the test asserts anything.
        plot = h.start(new PlotConfiguration(config)).plot;
        settle();
    }

    /** Lets the main looper and the database thread hand work to each other until both are idle. */
    private void settle() {
        // Each round drains the main looper, then runs an empty task through onDb. Because onDb
        // hands back its task's result (as eventTypes relies on), it returns only after the
        // database thread has run the task. Five rounds cover chains of up to about five hand-offs
        // between the two threads; a longer chain would leave work pending.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            h.onDb(() -> { });
        }
        // One last drain picks up anything the final database round posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a blocking list query off the main thread, delivering broadcasts until it returns. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // The call blocks until an answer arrives through the main looper. It therefore runs on
        // its own single worker while this thread keeps idling the looper.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(call);
            // Polls every 5 ms for at most 10000 ms, which is roughly 2000 rounds of idling.
            long deadline = System.currentTimeMillis() + 10000;
            while (!future.isDone() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // If the call is still running after the deadline, get waits one more second and then
            // throws TimeoutException, failing the test. An exception thrown by the call comes
            // back wrapped in ExecutionException.
            return future.get(1, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts a worker that is still blocked, so a hung query does not
            // outlive the test.
            executor.shutdownNow();
        }
    }

    /** Event types that were stored, or already uploaded to the server. */
    private List<String> eventTypes() throws Exception {
        // Combines locally stored rows with events the server already received, so a check holds
        // whether or not an upload has happened yet. The same type may appear more than once, so
        // callers only test membership.
        List<String> types = new ArrayList<>();
        for (Event event : h.onDb(() -> ServiceContainer.instance.logEntryDao.getEvents())) {
            types.add(event.getType());
        }
        for (Map<String, Object> event : h.server.events()) {
            // Server events are maps keyed by "eventType"; String.valueOf turns a missing key into
            // "null" rather than throwing.
            types.add(String.valueOf(event.get("eventType")));
        }
        return types;
    }

    private Event storedEvent(String type) throws Exception {
        // Searches only the local table, not the server's copy, and returns the first row of that
        // type or null when none is stored.
        for (Event event : h.onDb(() -> ServiceContainer.instance.logEntryDao.getEvents())) {
            if (event.getType().equals(type)) {
                return event;
            }
        }
        return null;
    }

    /** The device is at this place: location permission and the network provider's last fix. */
    private void at(double latitude, double longitude) {
        // Location permission is granted here, undoing the denial from setUp, so only tests that
        // call this helper have a location.
        h.grantLocation();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is a network-provider fix, 20 m accurate and stamped now. It is registered as
        // the last known location of an enabled provider, and tests call this helper before start
        // so the first match run finds it.
        here.setAccuracy(20f);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /**
     * Lets time pass (the match runs that enabling starts wait 5 s) and the server answer, until
     * the condition holds.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Each of at most 100 rounds moves the main looper's clock 6 s ahead, which is past the 5
        // s wait. It then settles and sleeps 100 ms of real time so the server can answer. The
        // worst case is about 10 s of real time and 600 s of looper time before the final assert
        // fails.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            settle();
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * Fixed fixture values (campaign, ids, coordinates, 150 radius, texts, region); only the match
     * id and data vary. The data decides what a click does: plain text, a landing URL, or JSON
     * carrying androidFallbackUrl.
     */
    private static FilterableNotification notification(String matchId, String data) {
        return new FilterableNotification("campaign-1", "n-1", null, 0, matchId, "Hello", data,
                52.3731, 4.8926, 150, "landing", "enter", 0, 0, 0, "geofence", "Market Square",
                "region-1", Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(),
                Collections.<String, String>emptyMap(), null);
    }

    @Test
    public void enableDisableAndTheServiceStateQueries() throws Exception {
        // With enableOnFirstRun off the service starts disabled, and no location-services request
        // has been recorded yet.
        start(config(false).put("enableOnFirstRun", false));
        assertFalse(plot.isEnabled());
        assertTrue(plot.getLocationServicesRequestedDate().isEmpty());

        plot.enable();
        settle();
        assertTrue(plot.isEnabled());
        // Checks the stored preference as well as the public query, so the two must agree after
        // each switch.
        assertTrue(h.onDb(() -> ServiceContainer.instance.preferences.getServiceEnabled().get()));
        assertTrue(eventTypes().contains("enable_service"));

        plot.disable();
        settle();
        assertFalse(plot.isEnabled());
        assertFalse(h.onDb(() -> ServiceContainer.instance.preferences.getServiceEnabled().get()));
        assertTrue(eventTypes().contains("disable_service"));

        // After this call, the value read back from getLocationServicesRequestedDate equals the
        // interval just set: 120000.
        plot.setLocationUpdateInterval(120000L);
        assertEquals(Long.valueOf(120000L), plot.getLocationServicesRequestedDate().get());
    }

    @Test
    public void listsAnswerThroughTheResponseBroadcastAndSentListsAreCleared() throws Exception {
        // The device is placed before start, so the first match run posts the notification the
        // server returns for this spot. That post is the single sent notification checked below.
        at(52.3731, 4.8926);
        start(config(false));
        waitFor(() -> !h.posted().isEmpty());
        // Inserted straight through the DAO with timestamp 1000, so getSentGeotriggers has exactly
        // one row, carrying match id "match-g".
        Geotrigger geotrigger = new Geotrigger("campaign-2", "g-1", "match-g", "Station", "station-arrival",
                52.3791, 4.9003, 200, "enter", 0, "external", "region-2",
                Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), 0);
        h.onDb(() -> {
            ServiceContainer.instance.notificationHistoryDao.insertGeotrigger(geotrigger, 1000L);
            return null;
        });

        // List queries block waiting for their response broadcast, so each one goes through
        // offMain.
        Collection<BaseTrigger> nearest = offMain(() -> plot.getNearestNotifications());
        assertFalse(nearest.isEmpty());
        Collection<SentNotification> sent = offMain(() -> plot.getSentNotifications());
        assertEquals(1, sent.size());
        assertEquals("market-square-offer", sent.iterator().next().data);
        Collection<SentGeotrigger> geotriggers = offMain(() -> plot.getSentGeotriggers());
        assertEquals(1, geotriggers.size());
        assertEquals("match-g", geotriggers.iterator().next().matchId);

        // Both clears return without waiting; the settle lets them finish before the lists are
        // queried again.
        plot.clearSentNotifications();
        plot.clearSentGeotriggers();
        settle();
        assertTrue(offMain(() -> plot.getSentNotifications()).isEmpty());
        assertTrue(offMain(() -> plot.getSentGeotriggers()).isEmpty());
    }

    /** The app's notification filter: it lets every notification through. */
    public static class TestNotificationFilter extends NotificationFilterBroadcastReceiverAsync {
        /**
         * Holds the data of every notification the filter was handed, in order, for the test to
         * compare.
         */
        static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void filterNotifications(List<FilterableNotification> notifications, NotificationFilterCallback callback) {
            for (FilterableNotification notification : notifications) {
                seen.add(notification.getData());
            }
            // Hands back the full list unchanged, so every match goes on to be posted.
            callback.passNotifications(notifications);
        }
    }

    @Test
    public void notificationFilterHandsTheMatchesOnToBePosted() throws Exception {
        // Declared before start under the action suffix the library looks up. The
        // integration-check test shows such actions resolve as the package name plus ".plot.…".
        h.declareReceiver(TestNotificationFilter.class, "plot.FilterNotifications");
        at(52.3731, 4.8926);
        start(config(false));
        waitFor(() -> !h.posted().isEmpty());

        // The filter saw exactly one match, and the posted notification carries that match's text.
        assertEquals(Collections.singletonList("market-square-offer"), TestNotificationFilter.seen);
        assertEquals("Welcome to the market square! Show this message for 10% off today.",
                shadowOf(h.posted().get(0)).getContentText().toString());
    }

    /** The app's geotrigger handler: it handles every geotrigger. */
    public static class TestGeotriggerHandler extends GeotriggerHandlerBroadcastReceiverAsync {
        /**
         * Records the data of each geotrigger the handler receives.
         */
        static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void handleGeotriggers(List<Geotrigger> geotriggers, GeotriggerHandlerCallback callback) {
            for (Geotrigger geotrigger : geotriggers) {
                seen.add(geotrigger.getData());
            }
            callback.passGeotriggers(geotriggers);
        }
    }

    @Test
    public void externalRegionTriggerReachesTheGeotriggerHandler() throws Exception {
        // The earlier waitFor on a posted notification ensures startup matching and the server's
        // first answer are done before the region trigger is sent.
        h.declareReceiver(TestGeotriggerHandler.class, "plot.HandleGeotriggers");
        at(52.3731, 4.8926);
        start(config(false));
        waitFor(() -> !h.posted().isEmpty());

        Map<String, String> region = new HashMap<>();
        // An external region is described only by this key/value pair. It is sent as an ENTER with
        // no extra data, and the handler is expected to see exactly one geotrigger,
        // "station-arrival".
        region.put("platform", "2b");
        plot.sendRegionTrigger(Collections.singletonList(region), TriggerType.ENTER, Collections.<String, String>emptyMap());
        waitFor(() -> !TestGeotriggerHandler.seen.isEmpty());
        // The handler has run, but the sent row may still be on its way; settling lets it be
        // stored before the list is read.
        settle();

        assertEquals(Collections.singletonList("station-arrival"), TestGeotriggerHandler.seen);
        Collection<SentGeotrigger> handled = offMain(() -> plot.getSentGeotriggers());
        assertEquals("station-arrival", handled.iterator().next().data);
    }

    /**
     * Robolectric instruments the gms common package so the Play-services-installed shadow takes
     * effect there.
     */
    @Test
    @Config(shadows = PlotHarness.PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
    public void testLocationIsAnnouncedAndMatchedInDebugMode() throws Exception {
        // Play services is installed: its backend takes the test location. The start alone carries
        // the configuration's debug flag to the settings.
        h.withWorkManager().grantLocation();
        // Work manager and location are set up before start; only the debug flag in this config is
        // needed to allow test locations.
        start(config(true));
        Location location = new Location("test");
        location.setLatitude(52.3731);
        location.setLongitude(4.8926);
        location.setAccuracy(15f);

        plot.sendTestLocation(location);
        settle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 10000 is the notification id the library uses to tell the user that fake location
        // testing is on.
        android.app.Notification posted = shadowOf(manager).getNotification(10000);
        assertNotNull(posted);
        assertEquals("You are using fake location testing (uses more battery)",
                shadowOf(posted).getContentText().toString());
        // The match run at the test location posts the market square's notification.
        waitFor(() -> h.postedStartingWith("Welcome to the market square"));
    }

    @Test
    public void contextualPageAnswersNotFoundThenTheCachedPage() throws Exception {
        // Not enabled: the match run a request starts ends at once, without a page.
        start(config(false).put("enableOnFirstRun", false));
        // Answers are recorded in order: index 0 is the first request's reply and index 1 the
        // second's.
        List<String> answers = new ArrayList<>();
        RequestContextualPageCallback callback = new RequestContextualPageCallback() {
            @Override
            public void handleContextualPageResponse(String page) {
                answers.add(page);
            }

            @Override
            public void handleContextualPageNotFound() {
                answers.add("not found");
            }
        };

        plot.getContextualPage(callback);
        settle();
        assertEquals(Collections.singletonList("not found"), answers);

        // Writes a contextual_page row directly with every column the query reads, so the second
        // request finds a cached page.
        h.onDb(() -> {
            ContentValues values = new ContentValues();
            values.put("data", "https://example.invalid/page");
            values.put("region_type", "geofence");
            values.put("timestamp", System.currentTimeMillis());
            values.put("notification_id", "n-1");
            values.put("match_payload", "{}");
            ServiceContainer.instance.databaseHelper.getDatabase().insert("contextual_page", null, values);
            return null;
        });
        plot.getContextualPage(callback);
        settle();
        assertEquals("https://example.invalid/page", answers.get(1));
        // Answering with a cached page also logs a contextualpage_sent event.
        assertTrue(eventTypes().contains("contextualpage_sent"));
    }

    @Test
    public void propertiesTokenAdvertiserIdAndSegmentation() throws Exception {
        start(config(false));
        plot.addSegmentationProperty("tier", "gold");
        // The second argument true shows up as the stored advertiser opt-out preference asserted
        // below.
        plot.setAdvertiserId("ad-1", true);
        // Callbacks fill these holders, and they are read only after settle has drained the work
        // that calls them.
        AtomicReference<Map<String, String>> properties = new AtomicReference<>();
        AtomicReference<String> token = new AtomicReference<>();
        plot.getProperties(properties::set);
        plot.getToken(token::set);
        settle();

        assertEquals("gold", properties.get().get("tier"));
        assertFalse(token.get().isEmpty());
        assertEquals("ad-1", h.onDb(() -> ServiceContainer.instance.preferences.getAdvertiserId().get()));
        assertTrue(h.onDb(() -> ServiceContainer.instance.preferences.getAdvertiserOptOut().get()));
    }

    @Test
    public void attributionEventIsLoggedWithTheItem() throws Exception {
        start(config(false));
        plot.sendAttributionEvent("purchase", "item-9");
        settle();

        // A single attribution call leaves two event types behind: the attribution itself and
        // location_acquired.
        assertTrue(eventTypes().contains("attribution"));
        assertTrue(eventTypes().contains("location_acquired"));
    }

    @Test
    public void debugLogIsRefusedUnlessDebugIsOn() throws Exception {
        start(config(false));
        plot.sendDebugLog();
        settle();
        // With debug off, the only effect checked is this toast text.
        assertEquals("This feature is only available when debug is enabled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugLogIsSharedThroughTheProvider() throws Exception {
        start(config(true));
        plot.sendDebugLog();
        settle();

        // With debug on, the log is offered through an ACTION_SEND activity whose stream is a gzip
        // file under the library's debug log provider.
        Intent send = shadowOf(context).getNextStartedActivity();
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/x-gzip", send.getType());
        assertEquals("content://com.calravik.retail.android.plot.debuglogprovider/gzip/plotdebug.log.gz",
                String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** An addon as an app would write one. */
    public static class TestAddon extends PlotAddon {
        /**
         * Records each lifecycle call in arrival order; onInit adds the configuration's public
         * token.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onInit(Context context, PlotConfiguration configuration) {
            calls.add("init:" + configuration.getPublicToken());
        }

        @Override
        public void onEnabled(Context context) {
            calls.add("enabled");
        }

        @Override
        public void onDisabled(Context context) {
            calls.add("disabled");
        }
    }

    @Test
    public void addonsAreInitialisedEnabledAndDisabled() throws Exception {
        // Registered before start so the addon is initialised by the start itself.
        PlotAddon.register(TestAddon.class, context);
        start(config(false));
        plot.enable();
        settle();
        plot.disable();
        settle();

        assertTrue(TestAddon.calls.contains("init:example-public-token-7f3a"));
        assertTrue(TestAddon.calls.contains("enabled"));
        assertTrue(TestAddon.calls.contains("disabled"));
    }

    /** The app's config hook: it swaps in its own token. */
    public static class TestConfigHook extends ConfigHookBroadcastReceiver {
        @Override
        public void loadConfig(PlotConfiguration config, LoadConfigCallback callback) {
            // Ignores the configuration it is given and loads one built from just a replacement
            // token; the stored public token shows which configuration won.
            callback.loadWithConfig(new PlotConfiguration("token-from-hook"));
        }
    }

    @Test
    public void configHookDecidesTheConfiguration() throws Exception {
        h.declareReceiver(TestConfigHook.class, "plot.ConfigHook");
        start(config(false));

        assertEquals("token-from-hook", h.onDb(() -> ServiceContainer.instance.preferences.getPublicToken().get()));
    }

    /** The app's event filter: it drops the attribution events. */
    public static class TestEventFilter extends EventFilterBroadcastReceiver {
        @Override
        public List<Event> filterEvents(List<Event> events) {
            // Returns a new list without the attribution events; events it leaves out are expected
            // not to be stored.
            List<Event> kept = new ArrayList<>();
            for (Event event : events) {
                if (!event.getType().equals("attribution")) {
                    kept.add(event);
                }
            }
            return kept;
        }
    }

    @Test
    public void eventFilterDecidesWhichEventsAreStored() throws Exception {
        h.declareReceiver(TestEventFilter.class, "plot.FilterEvents");
        start(config(false));
        plot.sendAttributionEvent("purchase", "item-9");
        settle();
        // The filter runs on its own executor; give its StoreEvents intent time to arrive.
        for (int i = 0; i < 100 && !eventTypes().contains("location_acquired"); i++) {
            Thread.sleep(20);
            settle();
        }

        assertTrue(eventTypes().contains("location_acquired"));
        assertFalse(eventTypes().contains("attribution"));
    }

    @Test
    public void notificationClickOpensTheLandingPageAndTracksTheView() throws Exception {
        start(config(false));
        FilterableNotification notification = notification("match-c", "https://example.invalid/landing");
        // The history row must exist first, because the click is expected to set its dateOpened.
        h.onDb(() -> {
            ServiceContainer.instance.notificationHistoryDao.insertNotification(notification, 1000L);
            return null;
        });
        // Builds the same PendingIntent a posted notification would carry and hands its saved
        // intent to the click activity.
        PendingIntent click = ServiceContainer.instance.notificationPoster.createPendingIntent(notification, null, true, false);
        Intent clicked = shadowOf(click).getSavedIntent();

        Robolectric.buildActivity(PlotNotificationClickedHandler.class, clicked).create();
        settle();

        // The landing page activity receives the notification data as its URI, and the click also
        // logs notification_viewed.
        Intent landing = shadowOf(context).getNextStartedActivity();
        assertNotNull(landing);
        assertEquals(LandingPageActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("https://example.invalid/landing", String.valueOf(landing.getData()));
        assertTrue(eventTypes().contains("notification_viewed"));
        assertTrue(h.onDb(() -> ServiceContainer.instance.notificationHistoryDao.getSentNotification("match-c").get().dateOpened) > 0);
    }

    /** An activity of the app. */
    public static class AppActivity extends Activity {
    }

    /** Values of the attribution events' action_name, stored or already uploaded. */
    @SuppressWarnings("unchecked")
    private List<String> attributionActions() throws Exception {
        // Reads action_name from local events' extras and from uploaded events. The server copy
        // stores extra as a nested map, hence the unchecked cast.
        List<String> actions = new ArrayList<>();
        for (Event event : h.onDb(() -> ServiceContainer.instance.logEntryDao.getEvents())) {
            if (event.getType().equals("attribution")) {
                actions.add(event.getExtra().get("action_name"));
            }
        }
        for (Map<String, Object> event : h.server.events()) {
            if ("attribution".equals(event.get("eventType"))) {
                actions.add(String.valueOf(((Map<String, Object>) event.get("extra")).get("action_name")));
            }
        }
        return actions;
    }

    @Test
    public void appForegroundAndBackgroundAreAttributed() throws Exception {
        start(config(false));
        // setup() takes the activity through create, start and resume, and pause().stop() then
        // moves the app to the background; each transition is expected to log one attribution
        // action.
        org.robolectric.android.controller.ActivityController<AppActivity> activity =
                Robolectric.buildActivity(AppActivity.class).setup();
        settle();
        activity.pause().stop();
        settle();

        assertTrue(attributionActions().containsAll(Arrays.asList("app_in_foreground", "app_in_background")));
    }

    /** The app's callbacks for sent and opened notifications. */
    public static class TestSentReceiver extends BroadcastReceiver {
        /**
         * Each receiver records the data of the SentNotification carried in the "notification"
         * extra.
         */
        static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(((SentNotification) intent.getParcelableExtra("notification")).data);
        }
    }

    public static class TestOpenedReceiver extends BroadcastReceiver {
        static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(((SentNotification) intent.getParcelableExtra("notification")).data);
        }
    }

    @Test
    public void sentHookThenClickOpensTheDefaultActivityAndCallsTheOpenedHook() throws Exception {
        // Cleared here because setUp does not clear these two lists.
        TestSentReceiver.seen.clear();
        TestOpenedReceiver.seen.clear();
        h.declareReceiver(TestSentReceiver.class, "plot.SentNotification");
        h.declareReceiver(TestOpenedReceiver.class, "plot.OpenedNotification");
        // Registers AppActivity as the activity a click opens when the notification has no landing
        // page or link of its own.
        PlotNotificationClickedHandler.registerDefaultNotificationActivity(context, AppActivity.class);
        at(52.3731, 4.8926);
        start(config(false));
        waitFor(() -> !TestSentReceiver.seen.isEmpty());
        assertEquals(Collections.singletonList("market-square-offer"), TestSentReceiver.seen);

        // Uses the content intent of the first notification actually posted, so the whole path
        // from posting to click is exercised.
        Intent clicked = shadowOf(h.posted().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(PlotNotificationClickedHandler.class, clicked).create();
        settle();

        assertEquals(AppActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Collections.singletonList("market-square-offer"), TestOpenedReceiver.seen);
    }

    @Test
    public void notificationClickOpensTheAppLink() throws Exception {
        start(config(false));
        // A browser on the device handles the link's fallback URL.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/offer")), browser);
        FilterableNotification notification = notification("match-a", "{\"androidFallbackUrl\":\"https://example.invalid/offer\"}");
        PendingIntent click = ServiceContainer.instance.notificationPoster.createPendingIntent(notification, null, false, true);

        Robolectric.buildActivity(PlotNotificationClickedHandler.class, shadowOf(click).getSavedIntent()).create();
        settle();

        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.invalid/offer", opened.getDataString());
    }

    /** The app's receiver for clicked notifications. */
    public static class TestOpenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Test
    public void clickBeforeAndroid12IsHandedToTheAppsOpenReceiver() throws Exception {
        h.declareReceiver(TestOpenReceiver.class, "plot.OpenNotification");
        start(config(false));
        FilterableNotification notification = notification("match-o", "market-square-offer");
        // Only the extras of the PendingIntent's saved intent are reused; they are copied onto a
        // click broadcast built by hand.
        Intent extras = shadowOf(ServiceContainer.instance.notificationPoster.createPendingIntent(notification, null, false, false)).getSavedIntent();

        // Before Android 12 the click's PendingIntent is this broadcast to PlotBroadcastHandler.
        new PlotBroadcastHandler().onReceive(context,
                new Intent("com.calravik.internal.clicked", null, context, PlotBroadcastHandler.class).putExtras(extras));
        settle();

        // Scans every broadcast sent so far and keeps the last one whose action is the package
        // name plus ".plot.OpenNotification".
        Intent open = null;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if ((context.getPackageName() + ".plot.OpenNotification").equals(sent.getAction())) {
                open = sent;
            }
        }
        assertNotNull(open);
        assertEquals("market-square-offer", ((FilterableNotification) open.getParcelableExtra("notification")).getData());
    }

    @Test
    public void integrationCheckReportsASecondOpenNotificationReceiver() throws Exception {
        // Two receivers for one action make start's integration check show this toast.
        h.declareReceiver(TestOpenReceiver.class, "plot.OpenNotification");
        h.declareReceiver(TestSentReceiver.class, "plot.OpenNotification");
        start(config(false));

        assertEquals("Plot integration error:\nMore than one receiver for Intent 'com.calravik.retail.android.plot.OpenNotification'",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncRunsInTheForegroundServiceWithTheStickyNotification() throws Exception {
        // A device and app before Android 12, where the library may start its foreground service.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a shared static field, so its original value is saved above and restored in
        // the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        context.getApplicationInfo().targetSdkVersion = 30;
        try {
            shadowOf(context).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
            // Android binds the service the library starts.
            BackgroundProcessingService service = Robolectric.buildService(BackgroundProcessingService.class).create().get();
            // Robolectric does not bind services by itself; this maps the service's component to
            // the real service's binder.
            shadowOf(context).setComponentNameAndServiceForBindService(
                    new ComponentName(context, BackgroundProcessingService.class), service.onBind(null));
            at(52.3731, 4.8926);
            // This showOnGoingNotification value, together with the granted foreground permission,
            // is expected to put the sync in the foreground under notification id 10002 and create
            // the sticky channel.
            start(config(false).put("showOnGoingNotification", "waiting_for_network"));
            // The service runs in the foreground while the sync runs, and stops when it is done.
            waitFor(() -> shadowOf(service).isStoppedBySelf());

            assertEquals(BackgroundProcessingService.class.getName(),
                    shadowOf(context).getNextStartedService().getComponent().getClassName());
            assertEquals(10002, shadowOf(service).getLastForegroundNotificationId());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(manager.getNotificationChannel("Plot-sticky-channel"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void processStartArmsTheDataUpdateJobWhichSendsTheHeartbeat() throws Exception {
        // phone_state is logged at start even while the service is disabled.
        start(config(false).put("enableOnFirstRun", false));
        assertTrue(eventTypes().contains("phone_state"));

        // Creating the provider is what arms the data update alarm. No heartbeat exists until that
        // alarm is fired by hand.
        Robolectric.buildContentProvider(WorkContentProvider.class).create();
        waitFor(() -> h.alarm("com.calravik.job.dataupdate") != null);
        assertFalse(eventTypes().contains("heartbeat"));

        h.fireAlarm("com.calravik.job.dataupdate");
        waitFor(() -> eventTypes().contains("heartbeat"));
    }

    @Test
    public void powerBroadcastIsForwardedToTheBootReceiver() throws Exception {
        start(config(false));
        // A system power broadcast sent after start is expected to be re-sent as a
        // "com.calravik.wrapped" broadcast to PlotBootReceiver, carrying the original intent in
        // "inner-intent".
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        settle();

        Intent wrapped = null;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if ("com.calravik.wrapped".equals(sent.getAction())) {
                wrapped = sent;
            }
        }
        assertNotNull(wrapped);
        assertEquals(PlotBootReceiver.class.getName(), wrapped.getComponent().getClassName());
        assertEquals(Intent.ACTION_POWER_CONNECTED, ((Intent) wrapped.getParcelableExtra("inner-intent")).getAction());
    }
}
