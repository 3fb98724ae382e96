package au.com.melmeren.point.net.engine;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import au.com.melmeren.point.data.RainbowNotificationsDb;

import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.server.PointServer;

/** Starts the point SDK the way an app does, against the stand-in server, in a fresh process state. */
final class SdkTestSupport {
    static final String PROJECT_ID = "3f9d2c1e-7a4b-4e8d-9c61-2b5f0a7d4e13";
    /** The project's zone with the entrance circle and the polygon fence. */
    static final String ZONE_ID = "c3d4e5f6-a7b8-4c9d-8e0f-2a3b4c5d6e7f";

    private SdkTestSupport() {
    }

    /** WorkManager's task executor; held tasks (enqueues, scheduling) run once resumed. */
    static final class HeldExecutor implements Executor {
        private final ExecutorService thread = Executors.newSingleThreadExecutor();
        private final List<Runnable> held = new ArrayList<>();
        private boolean holding;

        @Override
        public synchronized void execute(Runnable command) {
            if (holding) held.add(command); else thread.execute(command);
        }

        synchronized void hold() {
            holding = true;
        }

        synchronized void resume() {
            holding = false;
            held.forEach(thread::execute);
            held.clear();
        }
    }

    /**
     * Sets up what the app's host would (WorkManager, location permission) and initialises the SDK
     * through ServiceManager.initialize with the server's global config URL.
     */
    static void initialiseSdk(Application app, PointServer server, Executor workTaskExecutor) throws Exception {
        setUpHost(app, workTaskExecutor);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        AtomicReference<Object> result = new AtomicReference<>("none");
        ServiceManager.getInstance(app).initialize(PROJECT_ID, server.globalConfigUrl(), result::set);
        waitFor(() -> !"none".equals(result.get()));
        assertNull(result.get() instanceof BDError ? ((BDError) result.get()).getReason() : null, result.get());
    }

    /**
     * What the app's host sets up before the SDK runs (what androidx.startup does in an app), in a
     * fresh process state: a validated network, WorkManager, ThreeTenABP.
     */
    static void setUpHost(Application app, Executor workTaskExecutor) throws Exception {
        clearSingletons();
        // A validated network, as a connected device has (WorkManager's network constraint).
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The work library's resources are not in the test resource package, so WorkManager is
        // set up the way its test helper does it (in-memory database, no resource lookups), as
        // the app's default process.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(workTaskExecutor)
                .setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        // ThreeTenABP's TZDB.dat asset is not in the test resource package either; the threetenbp
        // jar on the class path carries the same data, so its default zone provider is used.
        Field threeTen = AndroidThreeTen.class.getDeclaredField("initialized");
        threeTen.setAccessible(true);
        ((AtomicBoolean) threeTen.get(null)).set(true);
    }

    /** Idles the main looper until the condition holds, at most 30 seconds (the machine may be busy). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Ends a test: its work still running (a download's answer being stored, the engine's
     * coroutines) would run on into the next test against that test's singletons, so the SDK's
     * threads are let go idle first. Work that runs on logs through the engine, which reloads
     * the stored remote config, so the file goes next; then the SDK's singletons, so the next
     * test starts as a fresh process.
     */
    static void tearDown(Application app, PointServer server) throws Exception {
        awaitIdleThreads();
        if (server != null) server.stop();
        new File(app.getExternalFilesDir(null), "RemoteConfig").delete();
        clearSingletons();
    }

    /** Waits, at most 30 seconds, until the SDK's threads have stayed idle for 200 ms. */
    private static void awaitIdleThreads() throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        for (int idleChecks = 0; idleChecks < 4 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idleChecks = busyThreadRunning() ? 0 : idleChecks + 1;
        }
    }

    /** Coroutines, Room's queries, WorkManager's workers, an OkHttp call under way (named after its URL). */
    private static boolean busyThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            boolean sdkThread = name.startsWith("DefaultDispatcher-worker") || name.startsWith("arch_disk_io")
                    || name.startsWith("pool-") || name.startsWith("OkHttp http");
            if (sdkThread && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /** The SDK keeps its singletons in static fields (and the database and log files open). */
    private static void clearSingletons() throws Exception {
        Field db = RainbowNotificationsDb.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) ((RainbowNotificationsDb) db.get(null)).close();
        for (Class<?> type : new Class<?>[] {ServiceManager.class, ServiceManagerWorker.class,
                SdkPreferences.class, RainbowNotificationsDb.class, ZoneDatabase.class,
                ServiceController.class, ControlEngine.class, PointEngine.class, CheckoutEngine.class,
                LocationJobService.class, FencesChangeTimestamp.class, LocationTimeTracker.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(GeoZoneEngine.class, "blueprintEngine", null);
        setStatic(RemoteConfigManager.class, "currentConfig", null);
        setStatic(RemoteConfigManager.class, "configFile", null);
        ServiceController.running = false;
        ServiceController.enabled = false;
        SdkLogger.closeStreams();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
