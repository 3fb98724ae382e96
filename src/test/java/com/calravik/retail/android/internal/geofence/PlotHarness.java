package com.calravik.retail.android.internal.geofence;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.PlotInterface;
import com.calravik.retail.android.PlotNotificationClickedHandler;
import com.calravik.retail.android.internal.di.PlotServices;
import com.calravik.retail.android.internal.di.ServiceContainer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stubs.server.PlotServer;

/**
 * Starts plot the way an app does, pointed at the stand-in server, and runs work on plot's own
 * database thread. Shared by the plot tests; call {@link #stop()} after each test.
 */
public final class PlotHarness {
    /**
     * A host with Play services installed, so that Plot.init selects the Play services backend:
     * {@code @Config(shadows = PlotHarness.PlayServicesInstalled.class,
     * instrumentedPackages = "com.google.android.gms.common")}.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesInstalled {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    public final Application context = ApplicationProvider.getApplicationContext();
    public final PlotServer server = new PlotServer().start(0);
    public final int port = server.port();
    public final String baseUrl = server.baseUrl();
    public PlotInterface plot;

    public PlotHarness() {
        // The container is a process singleton; each Robolectric test has a new application.
        ServiceContainer.instance = null;
        ServiceContainer.instanceHolder = null;
        PlotServices.instance = null;
        PlotNotificationClickedHandler.basicNotificationClickedService = null;
        Plot.ready = false;
        Plot.plotInterface.target = null;
        Plot.plotInterface.accepting = true;
        Plot.plotInterface.pending.clear();
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        grantLocation();
    }

    public void grantLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public void denyLocation() {
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * WorkManager as the app's host sets it up (androidx.startup in an app), with the in-memory
     * database its test helper uses: the work library's resources are not in the test resource
     * package. The Play services backend schedules its work there.
     */
    public PlotHarness withWorkManager() {
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor())
                .setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        return this;
    }

    /**
     * On the host with Play services: starts plot with debug on while location is denied, so the
     * first runs find none, stores a test location and grants location again. The next match run
     * that is allowed takes the test location.
     */
    public void startWithTestLocation(double latitude, double longitude) {
        withWorkManager().denyLocation();
        try {
            start(new PlotConfiguration(new JSONObject().put("publicToken", server.publicToken()).put("debug", true)));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        advance(6000);
        awaitMatchRun();
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(15f);
        plot.sendTestLocation(location);
        advance(0);
        advance(6000);
        awaitMatchRun();
        grantLocation();
        awaitNextRunAllowed();
    }

    /** Declares one of the app's receivers for <package>.<name>, as the app's manifest does. */
    public void declareReceiver(Class<?> receiver, String name) {
        ComponentName component = new ComponentName(context, receiver);
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(component,
                new IntentFilter(context.getPackageName() + "." + name));
    }

    /** Plot.init with the server's token; the base URL setting points at the server. */
    public PlotHarness start() {
        return start(server.publicToken());
    }

    public PlotHarness start(String token) {
        return start(new PlotConfiguration(token));
    }

    public PlotHarness start(PlotConfiguration configuration) {
        plot = Plot.init(context, configuration);
        onDb(() -> container().preferences.putSetting("PLOT_BASE_URL", baseUrl));
        return this;
    }

    public ServiceContainer container() {
        return ServiceContainer.instance;
    }

    /** Runs the task on plot's database thread and waits for it. */
    public <T> T onDb(Supplier<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        container().settingsController.onExit(() -> {
            try {
                result.set(task.get());
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("database thread did not run the task", done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    public void onDb(Runnable task) {
        onDb(() -> {
            task.run();
            return null;
        });
    }

    /** Lets delayed work fall due and waits until the database thread has drained. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        onDb(() -> { });
    }

    /**
     * Waits (bounded) for work on other threads, such as the server round trip, letting the main
     * looper run meanwhile.
     */
    public void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        onDb(() -> { });
    }

    /** The fix Android's LocationManager reports (Robolectric's ShadowLocationManager). */
    public void setLocation(double latitude, double longitude) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Plot's scheduled alarm for the action, or null if none is scheduled. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm scheduledAlarm(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        if (alarm == null) {
            throw new AssertionError("no alarm scheduled for " + action);
        }
        return alarm;
    }

    /** Fires plot's scheduled alarm for the action, as the AlarmManager would, and lets it run. */
    public void fireAlarm(String action) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(scheduledAlarm(action));
        shadowOf(Looper.getMainLooper()).idle();
        onDb(() -> { });
    }

    /** Elapsed time until plot's alarm for the action fires, in ms. */
    public long alarmDelay(String action) {
        return scheduledAlarm(action).triggerAtTime - SystemClock.elapsedRealtime();
    }

    /** Starts plot inside a region and waits for the first match run (enabled on first run). */
    public void startAt(double latitude, double longitude) {
        startAt(latitude, longitude, server.publicToken());
    }

    public void startAt(double latitude, double longitude, String token) {
        setLocation(latitude, longitude);
        start(token);
        advance(6000);
        awaitMatchRun();
    }

    /** Waits until the running match run, with its server round trip, has finished. */
    public void awaitMatchRun() {
        waitFor("match run", () -> !container().geofenceMatchService.matchRunning);
    }

    /**
     * A match run starts at most every 5 s and a location is reused for 10 s, both by wall-clock
     * time (which Robolectric does not move); a data update runs at most every 30 s of elapsed time.
     */
    public void awaitNextRunAllowed() {
        long lastMatch = onDb(() -> container().preferences.getLastMatchTimestamp().getOrElse(0L));
        long lastFix = container().throttledLocationRequester.lastFetchTime;
        waitFor("match interval", () -> System.currentTimeMillis() - lastMatch > 5100
                && System.currentTimeMillis() - lastFix > 10100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    /** The location-scheduler alarm fires with Android reporting the given position. */
    public void scheduledLocation(double latitude, double longitude) {
        awaitNextRunAllowed();
        setLocation(latitude, longitude);
        fireAlarm("com.calravik.scheduled-location-update");
        awaitMatchRun();
    }

    /**
     * Calls a blocking PlotInterface query the way an app must, off the main thread, while the
     * main looper delivers the reply broadcast.
     */
    public <T> T query(Supplier<T> call) {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call::get);
        new Thread(task).start();
        waitFor("query", task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public List<Notification> posted() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Whether a posted notification's text starts with the given text. */
    public boolean postedStartingWith(String text) {
        return posted().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(text));
    }

    /** Stops the server and ends plot's database thread of this test. */
    public void stop() {
        server.stop();
        WorkManagerImpl.setDelegate(null);
        if (container() != null && container().settingsController.thread != null) {
            container().settingsController.thread.quitSafely();
        }
    }
}
