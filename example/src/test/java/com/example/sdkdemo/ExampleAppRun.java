/*
 * Runs ExampleApp end to end in one Robolectric test, with the test playing the device: it starts
 * two servers before the app exists, then feeds the app permissions, location fixes, alarm firings
 * and service starts in story order. Progress is seen only through prefix checks on
 * ExampleApp.events, polled while the main looper is pumped, so each step waits for the record the
 * step before should cause. The static servers are shared by class setup, the test and the report,
 * and the requests they received back the final assertions.
 */
package com.example.sdkdemo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.android.gms.location.LocationResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import au.com.melmeren.point.net.engine.LocationUpdatesReceiver;
import stubs.server.PlotServer;
import stubs.server.PointServer;

/**
 * Runs the example app under Robolectric against the two stand-in servers (stubs.server.PointServer
 * and stubs.server.PlotServer on 127.0.0.1) and prints what each SDK did: the app's callbacks, the
 * broadcasts, the posted notifications and what each server received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestExampleApp.class)
public class ExampleAppRun {
    /**
     * Captured once so every helper prints to the same stream.
     */
    private static final PrintStream out = System.out;
    private static PointServer pointServer;
    private static PlotServer plotServer;

    /** Runs before Robolectric creates the app, so the app finds the servers' URLs. */
    @BeforeClass
    public static void startServers() {
        pointServer = new PointServer().start(0);
        plotServer = new PlotServer().start(0);
        // These names must match the properties ExampleApp.onCreate reads, or that SDK is left on
        // its own default server.
        System.setProperty("sdkdemo.point.globalConfigUrl", pointServer.globalConfigUrl());
        System.setProperty("sdkdemo.plot.baseUrl", plotServer.baseUrl());
        out.println("point stand-in server: " + pointServer.url());
        out.println("plot stand-in server:  " + plotServer.url());
    }

    @AfterClass
    public static void stopServers() {
        // Clearing the properties keeps later test classes in the same JVM from picking up URLs of
        // stopped servers.
        System.clearProperty("sdkdemo.point.globalConfigUrl");
        System.clearProperty("sdkdemo.plot.baseUrl");
        // The null checks cover a setup that failed part way, such as the point server started but
        // the plot server not.
        if (pointServer != null) pointServer.stop();
        if (plotServer != null) plotServer.stop();
    }

    @Test
    public void runApp() throws Exception {
        // This is the TestExampleApp named in @Config, whose onCreate has already run by now.
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();

        step("The app starts: ExampleApp.onCreate starts plot (plotconfig.json) and initialises point");
        // The prefix "point: initialise" matches both "point: initialised" and "point: initialise
        // failed", so this waits for either outcome.
        waitFor("point's initialise result", () -> has("point: initialise"));
        waitFor("plot to be ready", () -> has("plot: ready"));

        step("The user grants location and opens MainActivity");
        // Granted before the activity is built, so MainActivity takes the granted branch and never
        // asks for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // setup() takes the activity through create, start and resume, so its onCreate calls
        // requestGeoTriggering right here.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the geotriggering result", () -> has("point: geotriggering"));
        // Robolectric only records startService calls, so services asked for so far, such as those
        // starting geotriggering needs, run only once this drains them.
        startRequestedServices(app);
        waitFor("point's zones", () -> has("point: zones updated"));

        step("Play services hands point a location fix at the store entrance");
        // setClass makes the broadcast explicit, to point's LocationUpdatesReceiver, and the
        // LocationResult goes under the extra key Play services uses for one.
        Intent fix = new Intent(LocationUpdatesReceiver.ACTION_PROCESS_UPDATES)
                .setClass(app, LocationUpdatesReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(location("fused", -37.8183, 144.9671))));
        app.sendBroadcast(fix);
        waitFor("point's zone entry", () -> has("point: entered zone"));

        step("The device's location provider reports the user at Market Square (plot's campaign)");
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location marketSquare = location(LocationManager.GPS_PROVIDER, 52.3731, 4.8926);
        // Both providers get the same last known fix before the update is pushed, so whichever
        // provider the SDK reads gives Market Square.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, marketSquare);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, marketSquare);
        shadowOf(locationManager).simulateLocation(marketSquare);
        // Leaves one second of real time for the location listeners and any network calls they
        // start.
        settle(1_000);

        step("Time passes (30 minutes): Android fires the alarms the SDKs set");
        letTimePass(app, Duration.ofMinutes(30));
        // Alarms fired above may have asked for services, which run only when started here.
        startRequestedServices(app);
        waitFor("plot's notification", () -> has("plot: notification to show"));

        printReport(app);

        // point: initialised, geotriggering, rules, the zone entry and its message notification.
        assertTrue("point initialised", has("point: initialised"));
        assertTrue("geotriggering started", has("point: geotriggering started"));
        // At least one request to /point must have been answered with 200; a request list with
        // only failures does not pass.
        assertTrue("rules downloaded", pointServer.requests("/point").stream().anyMatch(r -> r.status == 200));
        assertTrue("zone entry reported", has("point: entered zone Harbour Store"));
        // Any request to the trigger path counts, whatever status the server gave.
        assertFalse("entry sent", pointServer.requests("/notifications/trigger").isEmpty());
        assertTrue("point's message posted", posted(app, "Welcome to the Harbour Store"));
        // plot: enabled, synced with the server (token accepted), its notification filtered and posted.
        assertTrue("plot is enabled (enableOnFirstRun)", app.plot.isEnabled());
        assertTrue("plot synced", plotServer.requests("/storeEventsAndLoadNotifications").stream().anyMatch(r -> r.status == 200));
        assertTrue("plot's filter saw the notification", has("plot: notification to show: Welcome to the market square"));
        assertTrue("plot's notification posted", posted(app, "Welcome to the market square"));
    }

    /**
     * Plays Android's part while time passes: fires, in order, each alarm the SDKs set that falls due
     * within the given time.
     */
    private static void letTimePass(ExampleApp app, Duration time) {
        // With at most 20 firings, the loop ends even if each fired alarm sets another that falls
        // due inside the window.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long end = SystemClock.elapsedRealtime() + time.toMillis();
        for (int fired = 0; fired < 20; fired++) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Picks the earliest alarm on one clock; for example alarms due at 5,000 and 3,000
                // ms leave the 3,000 one chosen.
                if (next == null || dueAt(alarm) < dueAt(next)) next = alarm;
            }
            // Alarms due after the window stay set and show up under "Alarms still set" in the
            // report.
            if (next == null || dueAt(next) > end) break;
            long wait = dueAt(next) - SystemClock.elapsedRealtime();
            // Idling the main looper for the gap moves Robolectric's clock up to the alarm's time,
            // so tasks posted for earlier run first; a past-due alarm fires without waiting.
            if (wait > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            out.println("  Android fires the alarm " + describe(next));
            alarms.fireAlarm(next);
            settle(1_000);
        }
        long rest = end - SystemClock.elapsedRealtime();
        // Finishes the window so the clock ends exactly the given time later, even when fewer
        // alarms fell due.
        if (rest > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest));
    }

    /** When the alarm falls due, on the elapsed-realtime clock. */
    private static long dueAt(ShadowAlarmManager.ScheduledAlarm alarm) {
        boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
        // A wall-clock alarm is moved onto the elapsed clock by its distance from now: due at wall
        // time now + 60,000 ms with elapsed 5,000 ms gives 65,000. Other types already use elapsed
        // time.
        return wallClock ? alarm.triggerAtTime - System.currentTimeMillis() + SystemClock.elapsedRealtime() : alarm.triggerAtTime;
    }

    private static String describe(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Without a PendingIntent the alarm's tag is the only label to print.
        if (alarm.operation == null) return String.valueOf(alarm.getTag());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Prints, for example, "SOME_ACTION -> .Receiver", or just "-> .Receiver" when the intent
        // has no action.
        return (intent.getAction() != null ? intent.getAction() + " " : "") + "-> " + intent.getComponent().getShortClassName();
    }

    /** Plays Android's part: runs each service the SDKs asked to start. */
    private static void startRequestedServices(ExampleApp app) throws Exception {
        Intent intent;
        // The loop also drains services that the services started here ask for, since each joins
        // the same queue.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            out.println("  Android starts " + intent.getComponent().getShortClassName()
                    + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Builds the service from its class name, then runs onCreate and onStartCommand with
            // flags 0 and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            settle(1_000);
        }
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Ten metres accuracy, stamped on both clocks at the current time, so the fix reads as
        // fresh and precise.
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void printReport(ExampleApp app) throws Exception {
        step("What the SDKs reported to the app (callbacks and hook receivers)");
        for (String event : ExampleApp.events) {
            out.println("  " + event);
        }
        step("Broadcasts sent");
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            out.println("  " + (intent.getAction() != null ? intent.getAction() : "(no action)")
                    + (intent.getComponent() != null ? " -> " + intent.getComponent().getShortClassName() : ""));
        }
        step("WorkManager work the SDKs enqueued");
        // Querying every state lists finished and cancelled work too; get() blocks until the query
        // returns.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(
                WorkQuery.fromStates(Arrays.asList(WorkInfo.State.values()))).get()) {
            out.println("  " + work.getState() + " " + work.getTags());
        }
        step("Alarms still set");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Remaining time is cut to whole seconds: 90,500 ms shows as "in 90 s".
            out.println("  in " + (dueAt(alarm) - SystemClock.elapsedRealtime()) / 1000 + " s: " + describe(alarm));
        }
        step("Notifications posted");
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification notification : notifications) {
            out.println("  [" + notification.getChannelId() + "] " + title(notification) + ": " + text(notification));
        }
        step("Requests the point stand-in server received");
        pointServer.printRequests(out);
        step("Requests the plot stand-in server received");
        plotServer.printRequests(out);
        out.println("  events: " + plotServer.events());
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Falls back to the big text when there is no plain text; String.valueOf turns a missing
        // value into "null".
        return String.valueOf(text != null ? text : notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    private static boolean posted(ExampleApp app, String text) {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Title and text are joined with a space, so the searched text may start in the title
            // and run into the text.
            if ((title(notification) + " " + text(notification)).contains(text)) return true;
        }
        return false;
    }

    private static boolean has(String prefix) {
        for (String event : ExampleApp.events) {
            // A prefix match, so one check covers every record that starts the same way.
            if (event.startsWith(prefix)) return true;
        }
        return false;
    }

    private static void step(String title) {
        out.println();
        out.println("== " + title);
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    private static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // A timeout only prints a note and returns; the assertions at the end of the test are
            // what fail.
            if (System.currentTimeMillis() > deadline) {
                out.println("  (gave up waiting for " + what + ")");
                return;
            }
            idleBriefly();
        }
    }

    /** Lets background work and the main looper run for a short, bounded while. */
    private static void settle(long millis) {
        // Wall-clock time, not Robolectric's clock: at 50 ms per pass, one second gives about 20
        // passes for background threads to make progress.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idleBriefly();
        }
    }

    private static void idleBriefly() {
        // Runs the main-looper tasks due now, then sleeps so other threads can post more.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
