package com.example.sdkdemo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotInterface;
import com.calravik.retail.android.internal.di.ServiceContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.GeoTriggeringService;
import au.com.melmeren.point.net.engine.ServiceManager;

/**
 * The example app: it starts both SDKs when the process starts, as an app does. The servers each
 * SDK talks to are settings of this build: the system properties sdkdemo.point.globalConfigUrl and
 * sdkdemo.plot.baseUrl (unset, each SDK uses its own default). Everything the SDKs report to the
 * app goes into {@link #events}, which the app would show on screen.
 */
public class ExampleApp extends Application {
    public static final String TAG = "SdkDemo";
    public static final String POINT_PROJECT_ID = "3f9d2c1e-7a4b-4e8d-9c61-2b5f0a7d4e13";
    public static final String CHANNEL_ID = "sdkdemo";

    /** What the SDKs reported to the app, in order. */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public PlotInterface plot;
    public volatile boolean pointInitialised;
    private boolean geoTriggeringWanted;

    public static void record(String event) {
        events.add(event);
        Log.i(TAG, event);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "SDK demo", NotificationManager.IMPORTANCE_DEFAULT));

        // plot: neither plotconfig.json nor configure has a key for the server, so the base URL goes
        // into the SDK's own setting, PLOT_BASE_URL; then plot starts with assets/plotconfig.json.
        String plotBaseUrl = System.getProperty("sdkdemo.plot.baseUrl");
        if (plotBaseUrl != null) {
            ServiceContainer.getInstance(this);
            ServiceContainer.instance.preferences.putSetting("PLOT_BASE_URL", plotBaseUrl);
        }
        plot = Plot.init(this);
        record("plot: started, version " + Plot.getVersion());
        Plot.executeWhenReady(() -> record("plot: ready, enabled=" + Plot.isEnabled()));

        // point: initialise with the project id (and the global config URL of this build).
        String globalConfigUrl = System.getProperty("sdkdemo.point.globalConfigUrl");
        ServiceManager serviceManager = ServiceManager.getInstance(this);
        if (globalConfigUrl != null) {
            serviceManager.initialize(POINT_PROJECT_ID, globalConfigUrl, this::onPointInitialised);
        } else {
            serviceManager.initialize(POINT_PROJECT_ID, this::onPointInitialised);
        }
    }

    private void onPointInitialised(BDError error) {
        if (error != null) {
            record("point: initialise failed: " + error.getReason());
            return;
        }
        pointInitialised = true;
        record("point: initialised, sdk " + ServiceManager.getInstance(this).getSdkVersion());
        synchronized (this) {
            if (geoTriggeringWanted) {
                startGeoTriggering();
            }
        }
    }

    /**
     * Called by MainActivity once the user has granted location: starts geotriggering in the
     * foreground, now or as soon as point is initialised.
     */
    public synchronized void requestGeoTriggering() {
        geoTriggeringWanted = true;
        if (pointInitialised) {
            startGeoTriggering();
        }
    }

    private void startGeoTriggering() {
        geoTriggeringWanted = false;
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("SDK demo")
                .setContentText("Looking for nearby stores")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build();
        GeoTriggeringService.builder()
                .notification(notification)
                .start(this, error -> record(error == null
                        ? "point: geotriggering started"
                        : "point: geotriggering failed: " + error.getReason()));
    }
}
