/*
 * Coordinates startup and shutdown of the location and rule engines as a process-wide singleton.
 * start() checks the location service, fine-location permission, Bluetooth LE support, Wi-Fi and
 * location providers, then obtains GeoZoneEngine and LocationJobService and runs startEngines,
 * which notStarted lets run only once per instance. stop() shuts down at once when nothing was
 * started; otherwise it chains three steps: stop the location job, reset the geo zone engine, then
 * shut down. Shutdown clears the singleton, so the next getInstance builds a fresh engine. Errors
 * go out as local broadcasts, and fatal ones also stop the point service; other engines register
 * location and beacon listeners in the lists held here.
 */
package au.com.melmeren.point.net.engine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.model.RemoteConfig;
import au.com.melmeren.model.UseCaseType;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.BLENotAvailableError;
import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.LocationServiceNotEnabledError;
import au.com.melmeren.point.Procedure;
import au.com.melmeren.point.beacon.BeaconListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

/**
 * This class holds the references to our engines.
 * It starts and stops them, keeps the location and beacon listeners and broadcasts errors.
 */
final class ControlEngine {

    /**
     * Cleared by shutdown, so a later getInstance creates a new engine with notStarted back to
     * true.
     */
    private static ControlEngine instance;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates over the
     * list.
     */
    private final CopyOnWriteArrayList<LocationListener2> locationListeners;
    /**
     * Overwritten by start(context), so after start it refers to the context most recently passed
     * in there, not the one given to getInstance.
     */
    private Context context;
    private GeoZoneEngine geoZoneEngine;
    private LocationJobService locationJobService;
    /**
     * True from construction until startEngines runs; stop() reads it to choose between a direct
     * shutdown and the chained stop sequence.
     */
    private boolean notStarted;
    private boolean bluetoothLeAvailable = false;
    /**
     * Created only in start() when the device reports Bluetooth LE, so it is null before start and
     * on devices without LE, and getBeaconListeners then returns null.
     */
    private CopyOnWriteArrayList<BeaconListener> beaconListeners;
    /**
     * Receives every fix of the location job; GeoZoneEngine sets itself here.
     */
    private LocationUpdateListener hitEngine;

    private ControlEngine(Context context) {
        this.context = context;
        this.notStarted = true;
        this.locationListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * The context argument is used only when the instance is first created; later calls ignore it
     * and return the existing engine.
     */
    static ControlEngine getInstance(Context context) {
        if (ControlEngine.instance == null) {
            ControlEngine.instance = new ControlEngine(context);
        }
        return ControlEngine.instance;
    }

    /**
     * Broadcasts the stop before stopping services and geo triggering, then drops the singleton
     * and runs the callback last, so the caller only hears back after teardown.
     */
    private void shutdown(Procedure callback) {
        SdkLogger.log("Shutting down ControlEngine", context, true, true);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("bluedot_point_service_stopped"));

        stopServices();

        ServiceManagerWorker.getInstance(context).disableGeoTriggering();

        instance = null;

        callback.invoke();
    }

    /**
     * Registers the location job service as a PointEngine beacon listener before
     * PointEngine.start, because start can replay a stored location at once and the job must
     * already receive that scan level.
     */
    private void startEngines() {
        if (notStarted) {
            notStarted = false;

            PointEngine.getInstance(context).addBeaconListener(locationJobService);
            PointEngine.getInstance(context).start();

            // getRemoteConfig falls back to a default config when none is stored, so the mode
            // choice still has a config to read.
            if(getRemoteConfig().getUseCaseType() == UseCaseType.AUTOMOTIVE) {
                locationJobService.startAutomotiveMode();
            } else {
                locationJobService.startStandardMode();
            }

            ServiceController.running = true;

            startServices();
        }
    }

    /**
     * Starts every service class name stored in SdkPreferences; a null set means nothing to start.
     * A name that does not resolve to a class is printed and skipped, and the loop continues with
     * the rest.
     */
    private void startServices() {
        Set<String> servicesToRun = SdkPreferences.getInstance(context).getServices();
        if (servicesToRun == null) {
            return;
        }
        for (String clazz : servicesToRun) {
            try {
                Class<?> serviceClass = Class.forName(clazz);
                Intent intent = new Intent(context, serviceClass);
                context.startService(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception is swallowed so callers such as start() and onError() always finish reporting.
     */
    private void stopPointService() {
        try {
            ServiceManager.getInstance(context).stopPointService();
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the same stored set as startServices, so exactly the class names that were started are
     * stopped.
     */
    private void stopServices() {
        Set<String> servicesToRun = SdkPreferences.getInstance(context).getServices();
        if (servicesToRun == null) {
            return;
        }
        for (String clazz : servicesToRun) {
            try {
                Class<?> serviceClass = Class.forName(clazz);
                Intent intent = new Intent(context, serviceClass);
                context.stopService(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Starts the control engine.
     * 1. Check for permissions
     * 2. Check for bluetooth low energy support
     * 3. Check for wifi and the location providers
     * 4. Start the engines
     *
     * @param context the context to run the engines with
     */
    void start(Context context) {
        // Replaces the stored context, so broadcasts, services and the engines fetched below use
        // this one.
        this.context = context;

        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null location manager is sent through onError as fatal, which also stops the point
        // service; nothing else in start runs.
        if (locMgr == null) {
            onError(new BDNetworkError("Unable to start location engine Error#9912", true));
            return;
        }


        // Without fine-location permission the error is broadcast and the point service stopped;
        // engines stay unstarted, so notStarted remains true.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            broadcastError(new LocationPermissionNotGrantedError());
            stopPointService();
            return;
        }


        // Missing Bluetooth LE only produces a broadcast; startup goes on without beacon support.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothLeAvailable = false;
            broadcastError(new BLENotAvailableError());
        } else {
            bluetoothLeAvailable = true;
            beaconListeners = new CopyOnWriteArrayList<>();
        }

        // Both checks only broadcast non-fatal warnings and never end startup early.
        checkWifiState();
        checkLocationProviders(locMgr);

        // Both are fetched before startEngines because startEngines uses locationJobService
        // directly.
        geoZoneEngine = GeoZoneEngine.getInstance(context);
        locationJobService = LocationJobService.getInstance(context);
        startEngines();
    }

    /**
     * Stops the engines and invokes the callback once the shutdown is complete.
     */
    void stop(Procedure callback) {

        // When not started, locationJobService may never have been set, so shutdown runs directly;
        // otherwise each stop step begins in the completion callback of the previous one.
        if (notStarted) {
            shutdown(callback);
        } else {
            SdkLogger.log("Shutting down PointService", context, true, true);
            locationJobService.stopThen(() -> resetGeoZoneEngine(callback));
        }
    }

    boolean isBluetoothLeAvailable() {
        return bluetoothLeAvailable;
    }

    private void resetGeoZoneEngine(Procedure callback) {
        SdkLogger.log("Shutting down EvalEngine", context, true, true);
        // Passes shutdownAndNotify as the reset completion, so shutdown and the caller's callback
        // run only after the reset ends.
        geoZoneEngine.resetEngine(() -> shutdownAndNotify(callback));
    }


    /**
     * Without a context the manager's config-or-default is returned; with a context a missing
     * stored config becomes a new RemoteConfig with its default values.
     */
    public RemoteConfig getRemoteConfig() {
        if (context == null) {
            return RemoteConfigManager.getConfigOrDefault();
        } else {
            RemoteConfig config = RemoteConfigManager.getRemoteConfig(context);
            return config != null ? config : new RemoteConfig();
        }
    }

    void removeLocationListener(LocationListener2 listener) {
        locationListeners.remove(listener);
    }

    private void broadcastError(BDError error) {
        // LocalBroadcastManager delivers only within this app's process; receivers read the error
        // from the extra.
        Intent broadcast = new Intent("bluedot_point_service_error");
        broadcast.putExtra("bluedot_error", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * Returns the live list, not a copy, so callers see later adds and removes.
     */
    CopyOnWriteArrayList<LocationListener2> getLocationListeners() {
        return locationListeners;
    }

    CopyOnWriteArrayList<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    /**
     * Every error is broadcast; only errors flagged fatal, such as the ones built with true in
     * start and PointEngine.start, also stop the point service.
     */
    void onError(BDError error){
        broadcastError(error);
	if(error.isFatal()){
		stopPointService();
	}
    }

    /**
     * Returns Unit so the method can serve as the Kotlin function that resetEngine calls on
     * completion.
     */
    private Unit shutdownAndNotify(Procedure callback) {
        this.shutdown(callback);
        return Unit.INSTANCE;
    }

    LocationUpdateListener getHitEngine() {
        return hitEngine;
    }

    void setHitEngine(LocationUpdateListener hitEngine) {
        this.hitEngine = hitEngine;
    }

    void addLocationListener(LocationListener2 listener) {
        locationListeners.add(listener);
    }

    /**
     * Works only after start() ran on a device with Bluetooth LE, since the list is created there.
     */
    void addBeaconListener(BeaconListener listener) {
        beaconListeners.add(listener);
    }

    /**
     * Enabled Wi-Fi gives no warning; disabled Wi-Fi warns alone below API 18, and on API 18 or
     * later warns only if scan-always is also off. A null manager or any exception gives the
     * unable-to-assess text; any warning gets the recommendation appended and is broadcast as
     * non-fatal.
     */
    private void checkWifiState() {
        String warnMsg = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (!wifiManager.isWifiEnabled()) {
                    // isScanAlwaysAvailable exists only from API 18, so older devices are judged
                    // on Wi-Fi state alone.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        warnMsg = "WiFi is disabled.";
                    } else {
                        if (!wifiManager.isScanAlwaysAvailable()) {
                            warnMsg = "Both WiFi and ScanAlwaysAvailable are disabled.";
                        }
                    }
                }
            } else {
                warnMsg = "Unable to assess WiFi state.";
            }
        } catch (Exception e) {
            warnMsg = "Unable to assess WiFi state.";
        }

        if (warnMsg != null) {
            warnMsg += " It is recommended to enable WiFi or ScanAlwaysAvailable to improve location accuracy.";
            broadcastError( new LocationServiceNotEnabledError(warnMsg, false));
        }
    }

    private void checkLocationProviders(LocationManager locMgr) {
        // Warns if either the network or the GPS provider is off; only both enabled passes
        // silently.
        if (!locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || !locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            String warnMessage = "Location services must be enabled to provide full functionality. Please enable both GPS and network location.";

            broadcastError( new LocationServiceNotEnabledError(warnMessage, false));
        }
    }


}
