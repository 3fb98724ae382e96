/*
 * Runs the SDK's lifecycle from a single process-wide object. It authenticates, fetches remote
 * config, starts and stops geo-triggering and Tempo tracking, resets the SDK, and relays status to
 * registered listeners and app broadcast receivers. Geo-triggering runs either as a started or
 * foreground service, or as periodic WorkManager work, depending on API level and whether a
 * foreground notification has been stored. The stop paths make the same choice from the same
 * state. initialise must first succeed and store a remote config, because startGeoTriggering,
 * stopGeoTriggering, startTempo and reset all check isInitialised. Service outcomes come back as
 * local broadcasts, handled by the receiver the constructor registers.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import au.com.melmeren.model.RemoteConfig;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.point.BDGeoTriggerError;
import au.com.melmeren.point.BDRemoteConfigError;
import au.com.melmeren.point.BDTempoError;
import au.com.melmeren.point.CustomEventMetaDataSetError;
import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.LocationServiceNotEnabledError;
import au.com.melmeren.point.PointUtils;
import au.com.melmeren.point.Procedure;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.TempoInvalidDestinationIdError;
import au.com.melmeren.point.api.ApiClient;
import au.com.melmeren.point.api.ApiClientFactory;
import au.com.melmeren.point.background.GlobalConfigRefreshWorker;
import au.com.melmeren.point.data.EventsPersistence;
import au.com.melmeren.point.data.RainbowNotificationsDb;
import au.com.melmeren.point.model.TriggerEvent;
import au.com.melmeren.point.model.TriggerEvent.TempoStopEvent.StopReason;

import com.jakewharton.threetenabp.AndroidThreeTen;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * Singleton reached through getInstance. Listener lists and serviceIntent are static, so they are
 * shared with every path that uses the class, and listener lists keep their contents across calls.
 */
final class ServiceManagerWorker {
    /**
     * Created lazily by the first getInstance call. Later calls return it and ignore their Context
     * argument.
     */
    private static ServiceManagerWorker instance;
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener that adds or removes listeners
     * during a callback does not disturb the loop that is calling it.
     */
    private final static CopyOnWriteArrayList<ServiceStatusListener> serviceStatusListeners =
        new CopyOnWriteArrayList<>();
    private final static CopyOnWriteArrayList<ApplicationNotificationListener> notificationListeners =
        new CopyOnWriteArrayList<>();
    /**
     * Set by startGeoTriggering when it starts the service directly, or created on demand by the
     * stop paths. Both stop paths reuse it and only change its action to STOP.
     */
    private static Intent serviceIntent = null;


    /**
     * -1 means no notification icon has been set.
     */
    private int notificationIconResId = -1;
    private Map<String, String> metaData;
    private Context context;
    private BroadcastReceiver idleReceiver;
    private BroadcastReceiver serviceReceiver;
    private GeoTriggeringStatusListener geoTriggeringListener;
    private Class serviceClass;
    /**
     * Last list passed to updateZones. disableGeoTriggering swaps it for an empty list, and
     * forwardStatusUpdate does nothing while it is empty.
     */
    private ArrayList<ZoneInfo> zones = new ArrayList<>();
    /**
     * Written only by setComponentEnabled. It decides whether the boot receiver is enabled and is
     * sent to the service as the background_mode extra.
     */
    private boolean backgroundMode = true;
    private boolean foregroundMode;
    private Notification foregroundNotification;

    /**
     * Overwritten by every startGeoTriggering call, even one that is then rejected.
     * updateForegroundNotification uses it while geo-triggering is running.
     */
    private int foregroundId = 10001;
    /**
     * Overwritten by every startTempo call that passes its checks. It is used for the notification
     * when only Tempo is active.
     */
    private int tempoNotificationId = 10001;
    /**
     * The boot receiver component, which setComponentEnabled and disableGeoTriggering switch on
     * and off.
     */
    private ComponentName componentName;
    private TempoTracker tempoService;
    private TempoStatusListener tempoListener;
    /**
     * Non-null only while an authentication is pending. Every authentication callback clears it,
     * and initialise or stopService cancel it so a stale attempt cannot finish the start.
     */
    private ProjectAuthenticator initializer;

    /**
     * The application context is kept, not the caller's, so the singleton does not hold on to a
     * shorter-lived context. With a null Context nothing is set up and context and componentName
     * stay null.
     */
    private ServiceManagerWorker(Context context) {
        if(context != null){
            this.context = context.getApplicationContext();
            this.componentName = new ComponentName(this.context, BluedotBootReceiver.class);
            AndroidThreeTen.init(context);
            // Registered here so that start, stop and error broadcasts from the service are seen
            // from the first start onward.
            registerServiceReceiver();
            CrashReporterKt.installCrashHandler(context, Thread.getDefaultUncaughtExceptionHandler());
        }
    }

    /**
     * Sends the error three ways: to the log, to each registered service listener, and as a
     * SERVICE-action broadcast with a serviceError extra, delivered through broadcastIntent.
     */
    private void notifyServiceError(BDError error){
        logError(error);
        for (ServiceStatusListener listener : serviceStatusListeners) {
            listener.onBlueDotPointServiceError(error);
        }

        Intent intent = new Intent("io.bluedot.point.SERVICE");
        intent.putExtra("serviceError",error);
        broadcastIntent(intent);
    }

    /**
     * Same pattern as notifyServiceError, but only the single tempoListener set by
     * startTempoTracking is called directly. The broadcast uses the TEMPO action.
     */
    private void notifyTempoError(BDError error){
        logError(error);
        if(tempoListener != null) {
            tempoListener.tempoStartError(error);
        }

        Intent intent = new Intent("io.bluedot.point.TEMPO");
        intent.putExtra("tempoError",error);
        broadcastIntent(intent);
    }

    /**
     * Reports a successful stop, as a null error, to the listener that stopGeoTriggering stored.
     * disableGeoTriggering posts this only after checking that the listener is non-null.
     */
    private void notifyGeoTriggeringResult() {
        geoTriggeringListener.onGeoTriggeringResult(null);
    }

    /**
     * Needs API 23 or higher, where device idle mode exists. The null check means repeated start
     * broadcasts register only one receiver.
     */
    private void registerIdleReceiver() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if(idleReceiver == null){
                idleReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction() == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) {
                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            String mode;
                            // Logs Unknown when the PowerManager service cannot be obtained.
                            mode = (pm != null)? String.valueOf(pm.isDeviceIdleMode()) : "Unknown";
                            SdkLogger.log("Idle mode changed, in idle mode: " + mode,
                                    context, true , true);
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                // This is a system broadcast, so it is registered on the real context rather than
                // with LocalBroadcastManager.
                context.registerReceiver(idleReceiver, intentFilter);
            }
        }
    }

    /**
     * Listens for the three service actions, which the service sends only through
     * LocalBroadcastManager. The null check keeps registration to once per instance.
     */
    private void registerServiceReceiver(){
        if(serviceReceiver == null){
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction("bluedot_point_service_stopped");
            filter.addAction("bluedot_point_service_started_successful");
            filter.addAction("bluedot_point_service_error");
            serviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    // Holding the listener list's lock serialises handling with any other code
                    // that locks the same list.
                    synchronized (serviceStatusListeners) {
                        handleServiceBroadcast(intent);
                    }
                }
            };

            LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver, filter);
        }
    }

    /**
     * Fifteen minutes is WorkManager's minimum periodic interval. KEEP leaves an already queued
     * job and its timing in place, so repeated starts do not reschedule it.
     */
    void startGeoTriggerWork() {
        PeriodicWorkRequest geoTriggerWork =
                new PeriodicWorkRequest.Builder(GeoTriggeringWorker.class, 15, TimeUnit.MINUTES)
                        .build();

        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("GEOTRIGGERING_WORK",
                        ExistingPeriodicWorkPolicy.KEEP,
                        geoTriggerWork);
    }

    /**
     * Runs the geo-triggering worker once with stopGeoTriggering set to true. It uses the periodic
     * job's unique name with REPLACE, so queueing it cancels the periodic work.
     */
    private void startStopGeoTriggerWork() {
        Data inputData = new Data.Builder().putBoolean("stopGeoTriggering", true).build();

        OneTimeWorkRequest stopGeoTriggerWork =
                new OneTimeWorkRequest.Builder(GeoTriggeringWorker.class)
                        .setInputData(inputData).build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork("GEOTRIGGERING_WORK",
                        ExistingWorkPolicy.REPLACE,
                        stopGeoTriggerWork);
    }

    /**
     * idleReceiver is cleared only after a successful unregister. A failure, such as a receiver
     * that was never registered, is logged instead of thrown.
     */
    private void unregisterIdleReceiver() {
        if(this.context == null) return;

        if(android.os.Build.VERSION.SDK_INT >= 23 && idleReceiver != null){
            try {
                this.context.unregisterReceiver(idleReceiver);
                idleReceiver = null;
            }catch (Exception exception){
                SdkLogger.log("Error unregistering idleStatusReceiver: " + exception.getMessage(),
                        this.context,true,true);
            }
        }
    }

    /**
     * The error returned by stopTempoTracking is ignored here, so tempoListener hears tempoStopped
     * even when stopping was refused.
     */
    void stopTempo(StopReason stopReason) {
        stopTempoTracking(stopReason);
        if(tempoListener != null) {
            tempoListener.tempoStopped();
        }
    }

    int getForegroundId() {
        return foregroundId;
    }

    /**
     * The first call generates an ID and saves it to the zone database, and later calls return the
     * stored one. Callers parse it with UUID.fromString, so it has to stay in UUID form.
     */
    String getInstallationId() {

        ZoneDatabase database = ZoneDatabase.getInstance(context);
        String id = database.getBluedotId();

        if (id == null) {
            id = new InstallationIdGenerator().getID();
            database.saveBluedotId(id);
        }

        return id;
    }

    Class getServiceClass() {
        return serviceClass;
    }

    int getNotificationIconResId() {
        return notificationIconResId;
    }

    int getTempoNotificationId() {
        return tempoNotificationId;
    }

    ArrayList<ZoneInfo> getZones() {
        return zones;
    }

    /**
     * Initialisation is judged only by whether a remote config is stored, not by whether
     * authentication is still in progress.
     */
    boolean isInitialised() {
        boolean ready = RemoteConfigManager.getRemoteConfig(context) != null;
        return ready;
    }

    boolean isForegroundMode() {
        return foregroundMode;
    }

    /**
     * True whenever a tracker object exists. startTempo and setTempoService set it, and this file
     * never resets it to null.
     */
    boolean isTempoActive() {
        return tempoService != null;
    }

    /**
     * Runs once geo-triggering has stopped. It disables the boot receiver without killing the app,
     * drops every notification listener and the cached zones, then reports success on the main
     * thread.
     */
    void disableGeoTriggering(){
        if(context != null)
            context.getPackageManager().setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        if(instance != null) {
            if(notificationListeners!= null) {
                notificationListeners.clear();
            }
            instance.zones = new ArrayList<>();
        }
        if(geoTriggeringListener != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(this::notifyGeoTriggeringResult);
        }
    }

    /**
     * Cancels any pending authentication first, so a late success cannot start geo-triggering
     * after the stop. The rest runs only if geo-triggering is marked running.
     */
    void stopService() {
        if(initializer != null){
            initializer.cancel();
            initializer = null;
        }

        if (ServiceController.running) {
            // Clearing the flag before the stop request means the running checks in
            // startGeoTriggering and stopGeoTriggering see the stop immediately, not when the
            // service finishes.
            ServiceController.running = false;

            // From API 26 with no foreground notification, stopping goes through the one-time stop
            // work rather than the service.
            if (Build.VERSION.SDK_INT >= 26 && foregroundNotification == null) {
                startStopGeoTriggerWork();
                return;
            }

            if(serviceIntent == null){
                serviceIntent = new Intent(context.getApplicationContext(),
                        BlueDotPointService.class);
            }

            // Background mode is switched off before the STOP action is delivered to the service.
            BlueDotPointService.setBackgroundMode(false);
            serviceIntent.setAction("STOP");
            context.startService(serviceIntent);
        }
    }

    /**
     * Applies only below API 26, with a stored notification and foreground mode on. If neither
     * geo-triggering nor Tempo is active, nothing is posted. For example, with geo-triggering
     * stopped and Tempo active, the notification is re-posted under tempoNotificationId.
     */
    void updateForegroundNotification(){
        if (Build.VERSION.SDK_INT < 26 && foregroundNotification != null && foregroundMode){
            if(!isTempoActive() && !ServiceController.running){
                return;
            }

            NotificationManager manager = (NotificationManager)
                    context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if(ServiceController.running){
                manager.notify(foregroundId,foregroundNotification);
            }else {
                manager.notify(tempoNotificationId,foregroundNotification);
            }
        }
    }

    CopyOnWriteArrayList<ApplicationNotificationListener> getNotificationListeners() {
        return notificationListeners;
    }

    void removeServiceStatusListener(ServiceStatusListener listener) {
        serviceStatusListeners.remove(listener);
    }

    /**
     * Has no locking. The Context from the first call is the one the instance keeps.
     */
    static ServiceManagerWorker getInstance(Context context) {
        if(instance == null){
            instance = new ServiceManagerWorker(context);
        }
        return instance;
    }

    void removeNotificationListener(ApplicationNotificationListener notificationListener) {
        if(notificationListener != null){
            notificationListeners.remove(notificationListener);
        }
    }

    void setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * Started means listeners are told and idle-mode logging begins. Error means listeners are
     * told, and an authentication error also resets the SDK, with onErrorReset logging the
     * outcome. Stopped means listeners are told, then all are dropped and idle logging ends.
     */
    private void handleServiceBroadcast(Intent intent){
        String action = intent.getAction();

        if("bluedot_point_service_started_successful".equals(action)){
            for (ServiceStatusListener listener : serviceStatusListeners) {
                listener.onBlueDotPointServiceStartedSuccess();
            }

            registerIdleReceiver();

        }else if("bluedot_point_service_error".equals(action)){
            BDError error = intent.getParcelableExtra("bluedot_error");
            if(error != null) {
                notifyServiceError(error);
            }

            // A null error is not an instance of any type, so a missing extra never triggers a
            // reset.
            if(error instanceof BDAuthenticationError) {
                SdkLogger.log("Resetting SDK due to " + error.getReason(), context, true,true);
                reset(this::onErrorReset);
            }
        }else if("bluedot_point_service_stopped".equals(action)){
            for (ServiceStatusListener listener : serviceStatusListeners) {
                listener.onBlueDotPointServiceStop();
            }

            // Every service listener is removed after a stop. Callers must add theirs again, for
            // example through startService, before the next start.
            serviceStatusListeners.clear();
            unregisterIdleReceiver();
        }
    }

    /**
     * A non-null service URL is saved as the global config URL before initialising. The listener
     * joins the shared list, so it also gets broadcast-driven events, and it is told directly how
     * this start ends.
     */
    void startService(String apiKey, final ServiceStatusListener serviceStatusListener, boolean
                      onlyRunInForeground, String ServiceUrl) {
        SdkPreferences preferences = SdkPreferences.getInstance(context);
        if (ServiceUrl != null) {
            preferences.setGlobalConfigUrl(ServiceUrl);
        }
        
        serviceStatusListeners.add(serviceStatusListener);
        initialise(apiKey, (error) -> onStartResult(serviceStatusListener, onlyRunInForeground, error));
    }

    Map<String, String> getMetaData() {
        return metaData;
    }

    Notification getForegroundNotification() {
        return foregroundNotification;
    }

    /**
     * An initialisation error goes straight to the listener. Otherwise the boot receiver state is
     * set from the flag, and geo-triggering starts with ID 10001 and the currently stored
     * notification and mode.
     */
    private void onStartResult(ServiceStatusListener serviceStatusListener, boolean onlyRunInForeground
        , BDError error) {
        if(error != null){
            serviceStatusListener.onBlueDotPointServiceError(error);
            return;
        }

        setComponentEnabled(onlyRunInForeground);
        startGeoTriggering(10001, foregroundNotification, foregroundMode, (geoError) -> notifyStartResult(serviceStatusListener, geoError));
    }

    private static void notifyStartResult(ServiceStatusListener serviceStatusListener, BDError geoError) {
        if(geoError == null) {
            serviceStatusListener.onBlueDotPointServiceStartedSuccess();
        }else {
            serviceStatusListener.onBlueDotPointServiceError(geoError);
        }
    }

    /**
     * Cancels any earlier authentication so only this call's chain proceeds. The API key is saved
     * before authenticating, because onAuthenticated reads it back from preferences.
     */
    void initialise(String apiKey, final InitializationResultListener listener) {

        if (initializer != null) {
            initializer.cancel();
        }
        final SdkPreferences preferences = SdkPreferences.getInstance(context);
        preferences.saveApiKey(apiKey);

        AuthenticationCallback callback = new AuthenticationCallback() {
            @Override
            public void onAuthenticationError(BDAuthenticationError error) {
                initializer = null;
                listener.onInitializationFinished(error);
            }

            @Override
            public void onAuthenticationFailed(BDAuthenticationError error) {
                initializer = null;
                listener.onInitializationFinished(error);
            }

            // Both URLs must be in preferences by now, or the listener gets an authentication
            // error. The stored API key is parsed with UUID.fromString, which throws
            // IllegalArgumentException for a non-UUID string.
            @Override
            public void onAuthenticated() {
                initializer = null;
                URL configUrl = preferences.getConfigUrl();
                String notificationUrl = preferences.getNotificationUrl();
                String apiKey = preferences.getApiKey();
                if (configUrl == null) {
                    BDAuthenticationError error = new BDAuthenticationError("Config URL is empty");
                    listener.onInitializationFinished(error);
                    return;
                }
                if (notificationUrl == null) {
                    BDAuthenticationError error = new BDAuthenticationError("Notification URL is empty");
                    listener.onInitializationFinished(error);
                    return;
                }
                RemoteConfigFetcher.fetchRemoteConfigAsync(configUrl, UUID.fromString(apiKey),
                        (config, error) -> onConfigFetched(listener, config, error));
            }

            // Invoked as a Kotlin lambda, so returning null stands for Unit. A fetch error ends
            // initialisation, while a null config without an error falls back to a default
            // RemoteConfig.
            private Unit onConfigFetched(InitializationResultListener listener, RemoteConfig config, BDRemoteConfigError error) {
                RemoteConfig remoteConfig;
                if (error != null) {
                    listener.onInitializationFinished(error);
                    return null;
                }
                remoteConfig = config != null ? config : new RemoteConfig();
                
                RemoteConfigManager.scheduleUpdate(remoteConfig, context);
                // Weekly refresh, first run a week from now, only with network. KEEP means
                // initialising again does not restart an already queued refresh.
                PeriodicWorkRequest globalConfigWork =
                    new PeriodicWorkRequest.Builder(GlobalConfigRefreshWorker.class, 7, TimeUnit
                        .DAYS)
                        .setInitialDelay(7, TimeUnit.DAYS)
                        .setConstraints(PointUtils.createNetworkConstraints())
                        .build();

                WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork("GLOBAL_CONFIG_WORK",
                        ExistingPeriodicWorkPolicy.KEEP,
                        globalConfigWork);

                // The listener hears success before the log, the SDK_INIT event and the app-state
                // fetch, so a failure in those later steps does not reach it.
                listener.onInitializationFinished(null);
                SdkLogger.log("Initialised with " + remoteConfig, context, true,
                        true);

                // our db manager
                final RainbowNotificationsDb db = RainbowNotificationsDb.getDatabase(context);
                final AppInfoSource persistence = new AppInfoProvider(context);

                triggerEvent(TriggerEvent.Type.SDK_INIT, null);

                // Runs on the IO dispatcher in GlobalScope, so it is not tied to any lifecycle and
                // is not cancelled by stopService or reset.
                BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        (scope, continuation) -> runAppStateFetch(persistence, scope, continuation));
                return null;
            }

            // Bridges a Java lambda to a suspend function by passing the coroutine's Continuation
            // through.
            private static Object runAppStateFetch(AppInfoSource persistence, CoroutineScope scope, Continuation continuation) {
                return persistence.fetchAppState(continuation);
            }
        };

        // Stored before authenticate is called, so a call to initialise or stopService made
        // meanwhile can cancel it.
        initializer = new ProjectAuthenticator();
        initializer.authenticate(apiKey, callback, context);
    }

    private void logError(BDError error) {
        SdkLogger.log("Error: " + error.getReason() + ",isFatal: " + error.isFatal(),
                context, true , true);
    }

    /**
     * At most 20 entries are accepted. With 21, a CustomEventMetaDataSetError goes to listeners
     * and the broadcast, and the previous map is kept. A null map throws NullPointerException at
     * size().
     */
    void setMetaData(Map<String, String> metaData) {
        if (metaData.size() > 20) {
            notifyServiceError(new CustomEventMetaDataSetError());
        } else {
            this.metaData = metaData;
        }
    }

    /**
     * Checks run in order: initialised, not already running, location restricted, permission
     * denied. The first failure goes to the listener and stops the start. Success is reported as
     * soon as the start is dispatched, before the service confirms; that confirmation arrives
     * later as a broadcast.
     */
    void startGeoTriggering(int notificationId, Notification foregroundNotification,
                boolean onlyRunInForeground, GeoTriggeringStatusListener geoTriggeringListener){
        foregroundId = notificationId;

        if (isInitialised() == false) {
            geoTriggeringListener.onGeoTriggeringResult(new BDGeoTriggerError("Bluedot service not initialized"));
            return;
        }

        if (ServiceController.running) {
            geoTriggeringListener.onGeoTriggeringResult(new BDGeoTriggerError("GeoTriggering already running"));
            return;
        }

        LocationPermission permissionState = PointUtils.getLocationPermissionState(context);
        if(permissionState == LocationPermission.RESTRICTED){
            geoTriggeringListener.onGeoTriggeringResult(new LocationServiceNotEnabledError(false));
            return;
        }

        if(permissionState == LocationPermission.DENIED){
            geoTriggeringListener.onGeoTriggeringResult(new LocationPermissionNotGrantedError());
            return;
        }

        // Re-applies the stored backgroundMode, so the boot receiver matches what onStartResult
        // set just before.
        setComponentEnabled(backgroundMode);
        // Stored before the launch path is chosen, because stopGeoTriggering and stopService use
        // the same stored notification to pick the matching stop path.
        setForegroundNotification(foregroundNotification,onlyRunInForeground);
        if(Build.VERSION.SDK_INT < 26) {
            serviceIntent = new Intent(context, BlueDotPointService.class);
            serviceIntent.putExtra("background_mode", backgroundMode);
            context.startService(serviceIntent);
        }else if(foregroundNotification != null) {
            serviceIntent = new Intent(context, BlueDotPointService.class);
            serviceIntent.putExtra("background_mode", backgroundMode);
            context.startForegroundService(serviceIntent);
        }else{
            startGeoTriggerWork();
        }
        geoTriggeringListener.onGeoTriggeringResult(null);

        triggerEvent(TriggerEvent.Type.GEO_TRIGGER_START, null);
    }

    /**
     * Sends GEO_TRIGGER_STOP before stopping. It keeps the listener, which hears the result
     * through disableGeoTriggering once the stop completes, not from this method.
     */
    void stopGeoTriggering(GeoTriggeringStatusListener geoTriggeringListener){

        if (isInitialised() == false) {
            geoTriggeringListener.onGeoTriggeringResult(
                    new BDAuthenticationError("Bluedot service is not initialized"));
            return;
        }

        if (ServiceController.running == false) {
            geoTriggeringListener.onGeoTriggeringResult(
                    new BDGeoTriggerError("Geo trigger is not running"));
            return;
        }
        
        triggerEvent(TriggerEvent.Type.GEO_TRIGGER_STOP, null);

        this.geoTriggeringListener = geoTriggeringListener;

        // Mirrors the start choice: below API 26 or with a notification the service was started,
        // so STOP goes to it. Otherwise the periodic work is replaced by the stop work.
        if(Build.VERSION.SDK_INT < 26 || foregroundNotification != null){
            if(serviceIntent == null){
                serviceIntent = new Intent(context.getApplicationContext(),
                        BlueDotPointService.class);
            }
            BlueDotPointService.setBackgroundMode(false);
            serviceIntent.setAction("STOP");
            context.startService(serviceIntent);

        }else {
            startStopGeoTriggerWork();
        }
    }

    /**
     * Enabled when backgroundMode is true, disabled otherwise. DONT_KILL_APP keeps the app process
     * alive while the component state changes.
     */
    private void setComponentEnabled(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        int componentEnableState = backgroundMode ?
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        context.getPackageManager().setComponentEnabledSetting(componentName,
            componentEnableState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Checks initialisation, location state, then the destination. An empty ID is rejected, and a
     * null one throws at isEmpty(). The tracking service starts before the tracker is built, as a
     * foreground service on API 26 and above.
     */
    void startTempo(String destinationId, int notificationId, Notification foregroundNotification,
                    TempoServiceStatusListener listener) {

        if (isInitialised() == false) {
            listener.onTempoResult(
                    new BDAuthenticationError("Bluedot Service is not initialized"));
            return;
        }

        LocationPermission permissionState = PointUtils.getLocationPermissionState(context);
        if(permissionState == LocationPermission.RESTRICTED){
            listener.onTempoResult(new LocationServiceNotEnabledError(false));
            return;
        }

        if(permissionState == LocationPermission.DENIED){
            listener.onTempoResult(new LocationPermissionNotGrantedError());
            return;
        }

        if(destinationId.isEmpty()) {
            listener.onTempoResult(new TempoInvalidDestinationIdError());
            return;
        }

        Intent startServiceIntent = new Intent(context, TempoTrackingService.class);
        startServiceIntent.putExtra("Notification",foregroundNotification);
        tempoNotificationId = notificationId;

        if(Build.VERSION.SDK_INT >= 26){
            context.startForegroundService(startServiceIntent);
        }else{
            context.startService(startServiceIntent);
        }

        // The tracker is built once and reused, so later calls only call startTracking with the
        // new destination.
        if(tempoService == null){
            TempoLocationTracker tempoLocationTracker = new TempoLocationTracker
                    (context);

            SdkPreferences preferences = SdkPreferences.getInstance(context);
            String notificationUrl = preferences.getNotificationUrl();
            String apiKey = preferences.getApiKey();

            // A missing API key or notification URL is broadcast as a not-found error, and the
            // method returns without calling the listener.
            if(apiKey == null){
                PointUtils.broadcastNotFoundError("ApiKey",context);
                return;
            }

            if(notificationUrl == null){
                PointUtils.broadcastNotFoundError("Notification Url",context);
                return;
            }
            ApiClient apiClient = ApiClientFactory.INSTANCE.createNotificationService(notificationUrl);
            UUID installationId = UUID.fromString(getInstallationId());
            ContextLogger contextLogger = new ContextLogger(context);
            AppInfoProvider appInfoProvider = new AppInfoProvider(context);
            ErrorCallback errorCallback = new ErrorCallback() {
                @Override
                public void onError(BDError error) {
                    ServiceManagerWorker.this.notifyTempoError(error);
                }
            };

            // The isInitialised check above uses the same lookup, so remoteConfig is non-null
            // here.
            RemoteConfig remoteConfig = RemoteConfigManager.getRemoteConfig(context);
            long freshLocationDeviationSeconds = remoteConfig.getTempoConfig().getFreshLocationDeviationSeconds();
            long locationsExpirySeconds = remoteConfig.getTempoConfig().getLocationsExpirySeconds();

            tempoService = new TempoTracker(
                    tempoLocationTracker,
                    installationId, apiKey,
                    appInfoProvider,
                    apiClient,
                    contextLogger,
                    errorCallback,
                    freshLocationDeviationSeconds,
                    locationsExpirySeconds);
        }

        tempoService.startTracking(destinationId,listener);
    }

    /**
     * Returns only the synchronous refusal. A null result means the stop was launched on the IO
     * dispatcher, not that it has finished.
     */
    BDError stopTempoTracking(StopReason stopReason) {

        if (isInitialised() == false) {
            return new BDAuthenticationError("Bluedot Service is not initialized");
        }

        if (tempoService == null) {
            return new BDTempoError("Error while stopping Tempo, it is not running");
        }

        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, continuation) -> stopTempoAsync(stopReason, scope, continuation));
        
        return null;
    }

    private Object stopTempoAsync(StopReason stopReason, CoroutineScope scope, Continuation continuation) {
        return tempoService.stopTracking(stopReason, continuation);
    }

    /**
     * Needs a foreground notification stored beforehand, and always uses notification ID 10001. It
     * keeps the listener as tempoListener, so Tempo errors and stopTempo reach it later.
     */
    void startTempoTracking(String destinationId, TempoStatusListener listener) {
        if(foregroundNotification == null){
            listener.tempoStartError(
                    new BDTempoError("To use deprecated startTempoTracking foreground " +
                            "Notification should provided using ServiceManager" +
                            ".setForegroundServiceNotification(Notification notification, " +
                            "boolean targetAllAPIs)"));
            return;
        }
        TempoServiceStatusListener tempoStatusListener = error -> notifyTempoStart(listener, error);
        this.tempoListener = listener;
        startTempo(destinationId, 10001, foregroundNotification, tempoStatusListener);
    }

    private static void notifyTempoStart(TempoStatusListener listener, BDError error) {
        if(error == null){
            listener.tempoStarted();
        }else{
            listener.tempoStartError(error);
        }
    }

    /**
     * Cancels the weekly config refresh and stops any Tempo tracker with SDK_LOGOUT. If
     * geo-triggering is not running it resets at once. Otherwise it stops geo-triggering first and
     * resets in that callback.
     */
    void reset(ResetResultReceiver listener) {

        if (isInitialised() == false) {
            listener.onResetFinished(new BDAuthenticationError("Bluedot Service is not initialized"));
            return;
        }

        SdkLogger.log("Reset initiated, Preparing for sdkReset",
                context, true , true);
        WorkManager.getInstance(context).cancelUniqueWork("GLOBAL_CONFIG_WORK");
        if(tempoService != null){
            stopTempoTracking(StopReason.SDK_LOGOUT);
        }

        if(GeoTriggeringService.isRunning() == false){
            // Log streams are closed only after the SDK_RESET event has been sent, because
            // closeStreams is passed as the event's completion callback.
            triggerEvent(TriggerEvent.Type.SDK_RESET, SdkLogger::closeStreams);
            ResetHandler resetHandler = new ResetHandler();
            resetHandler.reset(context, listener);
            LifecycleObserverHolder.INSTANCE.clearObserver();
            return;
        }

        // The stop result is ignored, so the reset goes ahead even if stopping fails, for example
        // when the running flag is already false.
        stopGeoTriggering(error -> resetAfterError(listener, error));
    }

    /**
     * Clearing geoTriggeringListener means a later disableGeoTriggering cannot call this reset
     * callback a second time.
     */
    private void resetAfterError(ResetResultReceiver listener, BDError error) {
        triggerEvent(TriggerEvent.Type.SDK_RESET, SdkLogger::closeStreams);

        ResetHandler resetHandler = new ResetHandler();
        resetHandler.reset(context, listener);
        geoTriggeringListener = null;
        LifecycleObserverHolder.INSTANCE.clearObserver();
    }

    /**
     * Null and already-registered listeners are ignored.
     */
    void addServiceStatusListener(ServiceStatusListener listener) {
        if (listener != null && !serviceStatusListeners.contains(listener)) {
            serviceStatusListeners.add(listener);
        }
    }

    void setNotificationIconResId(int notificationIconResId) {
        this.notificationIconResId = notificationIconResId;
    }

    void addNotificationListener(ApplicationNotificationListener notificationListener) {
        if(notificationListener != null && !notificationListeners.contains(notificationListener)){
            notificationListeners.add(notificationListener);
        }
    }

    /**
     * Keeps the passed list itself, not a copy. Each service listener gets onRuleUpdate, and the
     * list is broadcast under the GEOTRIGGER action with the zoneInfo extra.
     */
    void updateZones(ArrayList<ZoneInfo> zones) {
        this.zones = zones;

        for (ServiceStatusListener listener : serviceStatusListeners) {
            listener.onRuleUpdate(zones);
        }

        Intent intent = new Intent("io.bluedot.point.GEOTRIGGER");
        intent.putExtra("zoneInfo",zones);
        broadcastIntent(intent);
    }

    /**
     * Shares the GEOTRIGGER action with zone updates and exits. Receivers tell the events apart by
     * the extra key: zoneEntry here.
     */
    void broadcastZoneEntry(ZoneEntryEvent zoneEntryEvent){
        Intent intent = new Intent("io.bluedot.point.GEOTRIGGER");
        intent.putExtra("zoneEntry",zoneEntryEvent);
        broadcastIntent(intent);
    }

    /**
     * Same action as entries and updates, with the zone exit carried under the zoneExit extra.
     */
    void broadcastZoneExit(ZoneExitEvent zoneExitEvent){
        Intent intent = new Intent("io.bluedot.point.GEOTRIGGER");
        intent.putExtra("zoneExit",zoneExitEvent);
        broadcastIntent(intent);
    }

    /**
     * Persists the receiver class through SdkPreferences.registerService.
     */
    void setReceiverClass(Class receiverClass) {
        SdkPreferences preferences = SdkPreferences.getInstance(context);
        preferences.registerService(receiverClass);
    }

    /**
     * Takes effect only while geo-triggering is running and zones are known. Otherwise the change
     * is dropped, not queued.
     */
    void forwardStatusUpdate(String bluedotZoneId, boolean disabled){
        if(ServiceController.running && this.zones.size() > 0 ) {
            GeoZoneEngine.Companion companion = GeoZoneEngine.Companion;
            GeoZoneEngine instance = companion.getInstance(context);
            instance.setZoneDisabled(bluedotZoneId, disabled);
        }
    }

    boolean isZoneDisabled(String zoneId) {
        return ZoneDatabase.getInstance(context).isZoneDisabled(zoneId);
    }

    void setTempoService(TempoTracker tempoService){
        this.tempoService = tempoService;
    }

    /**
     * Returns the zone database's result for the ID update.
     */
    boolean setInstallationId(String installationId) {
        ZoneDatabase zoneDb = ZoneDatabase.getInstance(context);
        return zoneDb.updateBluedotId(installationId);
    }

    /**
     * Completion callback for the reset triggered by an authentication error. It only logs the
     * outcome.
     */
    private void onErrorReset(BDError error){
        if(error != null){
            SdkLogger.log("Error during error reset " + error.getReason(),
                context,true, true);
        }else{
            SdkLogger.log("Successfully reset due to error", context,true
                , true);
        }
    }

    /**
     * Sends the intent locally first. It then also sends an explicit copy to each manifest
     * receiver in this app's own package that matches it, because API 26 and above do not deliver
     * implicit broadcasts to most manifest receivers. Receivers in other packages are skipped.
     */
    private void broadcastIntent(Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList =
                packageManager.queryBroadcastReceivers(intent,0);

        String applicationPackage = context.getPackageName();

        for(ResolveInfo resolveInfo : resolveInfoList){
            String packageName = resolveInfo.activityInfo.packageName;

            if(applicationPackage.equals(packageName)){
                // Copying leaves the original intent unchanged, so each matching receiver gets its
                // own explicit intent.
                Intent implicitIntent = new Intent(intent);
                ComponentName componentName = new ComponentName(
                        resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name);
                implicitIntent.setComponent(componentName);
                context.sendBroadcast(implicitIntent);
            }
        }
    }

    /**
     * Passed to the engine only while geo-triggering is running. Otherwise it is dropped.
     */
    void setCustomMetaData(Map<String,String> customMetaData){
        if(ServiceController.running) {
            PointEngine engine = PointEngine.getInstance(context);
            engine.onPushReceived(customMetaData);
        }
    }

    /**
     * Builds a notification and stores it as the foreground notification without displaying it. An
     * icon of -1 falls back to the platform overlay drawable.
     */
    @Deprecated
    void showNotification(int iconResId, String title, String message, PendingIntent pendingIntent,
            boolean overrideForeground){
        int resId = iconResId == -1 ? android.R.drawable.ic_notification_overlay :
            iconResId;

        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT < 26) {
            builder = new NotificationCompat.Builder(context);
        } else {
            // Needed on API 26 and above, where notifications must name a channel. Low importance,
            // with lights and vibration off.
            NotificationChannel channel = new NotificationChannel("Bluedot",
                    "Bluedot", NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            String channelId = channel.getId();
            builder = new NotificationCompat.Builder(context,channelId);
        }

        builder.setContentTitle(title);
        builder.setSmallIcon(resId);

        // Messages under 50 characters become the content text. At 50 or more, only the big-text
        // style is set, so the collapsed view has no text. A null message throws
        // NullPointerException.
        if(message.length() < 50){
            builder.setContentText(message);
        } else {
            NotificationCompat.BigTextStyle style =
                    new NotificationCompat.BigTextStyle().bigText(message);
            builder.setStyle(style);
        }

        if(pendingIntent != null){
            builder.setContentIntent(pendingIntent);
        }

        setForegroundNotification(builder.build(), overrideForeground);
    }

    /**
     * Both stop paths read the stored notification to choose between the service and the work, so
     * changing it between start and stop changes how the stop is delivered.
     */
    void setForegroundNotification(Notification notification, boolean onlyRunningInForeground){
        this.foregroundNotification = notification;
        this.foregroundMode = onlyRunningInForeground;
    }

    /**
     * Without a notification URL, it broadcasts a not-found error and returns without running
     * callback, so for example a reset would leave the log streams open. The API key and URL are
     * read now, and sending happens later on the IO dispatcher.
     */
    void triggerEvent(TriggerEvent.Type type,Procedure callback) {
        final SdkPreferences manager = SdkPreferences.getInstance(context);
        final String apiKey = manager.getApiKey();
        final String notificationUrl = manager.getNotificationUrl();

        if (notificationUrl == null) {
            PointUtils.broadcastNotFoundError("notificationUrl",context);
            return;
        }

        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (scope, continuation) -> sendTriggerEvent(type, apiKey, notificationUrl, callback, scope, continuation));
    }

    /**
     * Runs on the coroutine and may generate and save an installation ID on first use. The API key
     * must be a UUID string, or UUID.fromString throws inside the coroutine.
     */
    private Object sendTriggerEvent(TriggerEvent.Type type, String apiKey, String notificationUrl, Procedure callback, CoroutineScope scope, Continuation continuation) {
        return LifecycleNotifier.sendLifecycleNotification(
                context,
                type,
                getInstallationId(),
                UUID.fromString(apiKey),
                notificationUrl,
                callback,
                continuation);
    }
}
