package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.model.TriggerEvent;

import java.util.ArrayList;
import java.util.Map;

import kotlin.ReplaceWith;

/**
 * Public entry point of the SDK. It is a process-wide singleton that forwards almost every call to
 * ServiceManagerWorker.
 */
public final class ServiceManager {

    private static final String TAG = "ServiceManager";
    private static ServiceManager instance;
    private SdkPreferences preferencesHelper;
    private final ServiceManagerWorker serviceManagerWorker;

    // make constructor private
    private ServiceManager(Context context) {
        // A null context only arrives through getTestInstance. In that case preferencesHelper
        // stays null and only the worker is created.
        if (context != null) {
            preferencesHelper = SdkPreferences.Companion.getInstance(context.getApplicationContext());
        }
        serviceManagerWorker = ServiceManagerWorker.getInstance(context);
    }

    // Call this public static method to get the singleton instance
    public static ServiceManager getInstance(Context context) {
        // The context from the first call is the one used. Later calls return the same instance
        // whatever context they pass.
        if (instance == null)
            instance = new ServiceManager(context);
        return instance;
    }

    /**
     * Builds an instance with a null context only if none exists yet. Otherwise it returns the
     * shared instance, so tests and getInstance share state.
     */
    static ServiceManager getTestInstance() {
        if (instance == null)
            instance = new ServiceManager(null);
        return instance;
    }


    public void setCustomMessageAction(Class ac)
    {
        // ActionRunner reads this class back through getServiceClass. It is the target opened when
        // a message notification is tapped; when it is null, the notification has no tap action.
        serviceManagerWorker.setServiceClass(ac);
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    /**
     * This method was deprecated since v15.3.0.
     * Please refer to the migration guidelines.
     */
    public void addBlueDotPointServiceStatusListener(ServiceStatusListener mListener) {
        serviceManagerWorker.addServiceStatusListener(mListener);
    }

    public String getInstallRef() {
        // Returns the worker's installation ID.
        return serviceManagerWorker.getInstallationId();
    }

    public ArrayList<ZoneInfo> getZonesAndFences() {
        return serviceManagerWorker.getZones();
    }

    protected void setZoneInfos(ArrayList<ZoneInfo> zoneInfos) {
        serviceManagerWorker.updateZones(zoneInfos);
    }

    /**
     * Add custom metadata to the Zone Event message.
     * @param customMetaData  a {@link Map} of String key value pairs to include as a custom metadata.
     */
    public void setCustomEventMetaData(Map<String, String> customMetaData){
        serviceManagerWorker.setMetaData(customMetaData);
    }

    /**
     * Notifies the SDK of a push update carrying custom metadata.
     * @param customMetaData  a {@link Map} of String key value pairs to update the custom metadata.
     */
    public void notifyPushUpdate(Map<String, String> customMetaData){
        serviceManagerWorker.setCustomMetaData(customMetaData);
    }
    /**
     * Set a custom icon shown for the notification banner.
     * The icon should be provided as a resource id,
     * and be compatible with the Android
     * notification icon style.
     * @param resourceId  The resource id of the icon to be used
     */
    public void setNotificationIDResourceID(int resourceId) {
        // Stored as the worker's notification icon. ActionRunner uses it as the small icon of message
        // notifications and treats -1 as "use the system overlay icon".
        serviceManagerWorker.setNotificationIconResId(resourceId);
    }


    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    /**
     * This method was deprecated since v15.3.0.
     * Please refer to the migration guidelines.
     */
    public void removeBlueDotPointServiceStatusListener(ServiceStatusListener mListener) {
        serviceManagerWorker.removeServiceStatusListener(mListener);
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    /**
     * This method was deprecated since v15.3.0.
     * Please refer to the migration guidelines.
     */
    public boolean isBlueDotPointServiceConfiguredToRestart(){
        // ServiceController.enabled is set true when BlueDotPointService starts in background mode
        // or is restarted with a null intent.
        return ServiceController.enabled;

    }

    /**
     * Retrieves the current SDK version
     *
     * @return The String representing the SDK version
     */
    public String getSdkVersion() {
        // The version string is hard-coded here and must be updated with each release.
        return "15.4.2";
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.", replaceWith = @ReplaceWith(expression = "isBluedotServiceIntialized()", imports = "au.com.melmeren.point.net.engine"))
    /**
     * This method was deprecated since v15.3.0.
     * Please refer to the migration guidelines.
     */
    public boolean isBlueDotPointServiceRunning(){
        // While this is false, BluedotLocationBroadcastReceiver drops every broadcast.
        return ServiceController.running;

    }

    /**
     *
     * @param zoneId Caller provides the zone Id for which state need to be returned
     * @return boolean whether or not the zone is disabled by application or not
     */
    public boolean isZoneDisabledByApplication(String zoneId) {
        // Reads back the state set by setZoneDisableByApplication.
        return serviceManagerWorker.isZoneDisabled(zoneId);
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.", replaceWith = @ReplaceWith(expression = "initialize(projectId, errorListener, resultReceiver)", imports = "au.com.melmeren.point.net.engine"))
    /**
     * This method was deprecated since v15.3.0.
     * Please refer to the migration guidelines.
     */
    public void sendAuthenticationRequest(String accessToken, ServiceStatusListener mListener, boolean restart, String installationRef) {
        serviceManagerWorker.startService(accessToken,mListener,restart,installationRef);
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.", replaceWith = @ReplaceWith(expression = "initialize(projectId, errorListener, resultReceiver)", imports = "au.com.melmeren.point.net.engine"))
    /**
     * This method was deprecated since v15.3.0.
     * Please refer to the migration guidelines.
     */
    public void sendAuthenticationRequest(String accessToken, ServiceStatusListener serviceStatusListener, String installationRef) {
        // A SecurityException is passed on, so the caller learns that the start failed. Any
        // other exception also propagates. This overload always passes restart as
        // false.
        sendAuthenticationRequest(accessToken,serviceStatusListener, false, installationRef);
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.", replaceWith = @ReplaceWith(expression = "initialize(projectId, errorListener, resultReceiver)", imports = "au.com.melmeren.point.net.engine"))
    /**
     * This method was deprecated since v15.3.0.
     * Please refer to the migration guidelines.
     */
    public void sendAuthenticationRequest(String accessToken, ServiceStatusListener serviceStatusListener, boolean restart) {
        // installationRef is passed as null, and a SecurityException is passed on as above.
        sendAuthenticationRequest(accessToken,serviceStatusListener, restart, null);
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.", replaceWith = @ReplaceWith(expression = "initialize(projectId, errorListener, resultReceiver)", imports = "au.com.melmeren.point.net.engine.ServiceManager"))
    /**
     * This method was deprecated since v15.3.0.
     * Please refer to the migration guidelines.
     */
    public void sendAuthenticationRequest(String accessToken, ServiceStatusListener serviceStatusListener) {
        // Uses restart false and a null installationRef. A SecurityException is passed on.
        sendAuthenticationRequest(accessToken,serviceStatusListener, false, null);
    }

    /**
     * Initializes the BlueDot SDK with a specified projectId.
     *
     * @param projectId    The Bluedot project ID.
     * @param errorListener The listener that will be called with the result of the initialization.
     *                       Check {@link InitializationResultListener}.
     */
    public void initialize(String projectId, InitializationResultListener errorListener) {
        // When already initialized, the listener gets a BDAuthenticationError straight away and
        // the worker is not called again. errorListener must therefore be non-null.
        if (isBluedotServiceInitialized()) {
            errorListener.onInitializationFinished(new BDAuthenticationError("Bluedot SDK already initialized"));
            return;
        }
        serviceManagerWorker.initialise(projectId, errorListener);
    }

    /**
     * Initialize the SDK.
     * @param projectId
     * @param globalConfigUrl
     * @param errorListener
     */
    public void initialize(String projectId, String globalConfigUrl, InitializationResultListener errorListener) {
        // The check runs before the URL is stored, so a repeat call leaves the saved global config
        // URL unchanged.
        if (isBluedotServiceInitialized()) {
            errorListener.onInitializationFinished(new BDAuthenticationError("Bluedot SDK already initialized"));
            return;
        }
        // Needs an instance built with a non-null context, because preferencesHelper is only set
        // in that case. The nested initialize then checks the initialized state again.
        preferencesHelper.setGlobalConfigUrl(globalConfigUrl);
        initialize(projectId, errorListener);
    }

    /**
     * Checks if the SDK is initialized and ready to use.
     * @return true if the SDK is initialized; false otherwise
     */
    public boolean isBluedotServiceInitialized() {
        return serviceManagerWorker.isInitialised();
    }
    /**
     * Resets the BlueDot Point Service.
     *
     * @param resultReceiver receives the result of the reset
     */

     public void reset(ResetResultReceiver resultReceiver) {
        // The outcome arrives through resultReceiver, not a return value.
        serviceManagerWorker.reset(resultReceiver);
    }

    @kotlin.Deprecated(message = "registerService functionality and api scheduled to be removed in a future release")
    public void registerService(Class ac)
    {
        serviceManagerWorker.setReceiverClass(ac);
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.", replaceWith = @ReplaceWith(expression = "reset(resultReceiver)", imports = "au.com.melmeren.point.net.engine"))
    /**
     * This method was deprecated since v15.3.0.
     * Instead, stop and reset the
     * SDK using the method:
     *          reset(ResultReceiver resultReceiver)
     */
    public void stopPointService() {
        serviceManagerWorker.stopService();
    }

    /**
     * Overrides the provided zone status and notifies the SDK to react accordingly.
     * Use to allow/disallow app triggered events while the SDK
     * continues to track the devices location.
     *
     * @param zoneId  The zoneId for the zone to be overridden.
     *                For fence based zones the fenceId
     *
     * @param disabled  States whether the provided zone should be disabled `true`
     *                   or enabled `false`
     */
    public void setZoneDisableByApplication(String zoneId, boolean disabled) {
        // A zone-based zone is identified by its zoneId, and a fence-based zone by its fenceId.
        // The value stored here is what isZoneDisabledByApplication reports.
        serviceManagerWorker.forwardStatusUpdate(zoneId, disabled);
    }

    /**
     * Sets the foreground service notification for the SDK.
     *
     * @param notificationId  The notification ID
     * @param title  The notification title
     * @param text  The notification text
     * @param intent  The in {@linkplain PendingIntent intent} that will be called when the notification is tapped
     * @param isOnGoing  Indicates whether the notification is ongoing
     */
    @kotlin.Deprecated(message = "use {@link #setForegroundServiceNotification(Notification, boolean)} instead", replaceWith = @ReplaceWith(expression = "setForegroundServiceNotification(Notification, boolean)", imports = ""))
    public void setForegroundServiceNotification(int notificationId, String title, String text, PendingIntent intent, boolean isOnGoing) {
        serviceManagerWorker.showNotification(notificationId, title, text, intent, isOnGoing);
    }

    /**
     * Sets the foreground {@link Notification} to the SDK.
     *
     * @param notification  the {@link Notification} to be shown in background
     * @param isOngoing  Indicates whether the notification is ongoing
     */
    public void setForegroundServiceNotification(Notification notification, boolean isOngoing) {
        // BlueDotPointService on API 26 and above only starts its controller once this
        // notification is set. ActionRunner also reuses its channel for message notifications.
        serviceManagerWorker.setForegroundNotification(notification, isOngoing);
    }

    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    public void subscribeForApplicationNotification(ApplicationNotificationListener applicationNotificationListener) {
        serviceManagerWorker.addNotificationListener(applicationNotificationListener);
    }


    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.")
    public void unsubscribeForApplicationNotification(ApplicationNotificationListener applicationNotificationListener) {
        serviceManagerWorker.removeNotificationListener(applicationNotificationListener);
    }

    /**
     * Call to start Tempo tracking for Destination
     * @param destinationId
     */
    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.", replaceWith = @ReplaceWith(expression = "startTempoTracking(destinationId, statusListener, resultReceiver)", imports = "au.com.melmeren.point.net.engine"))
    public void startTempoTracking(String destinationId, TempoStatusListener statusListener) {
        serviceManagerWorker.startTempoTracking(destinationId, statusListener);
    }

    /**
     * Call to stop Tempo tracking for Current destination
     */
    @kotlin.Deprecated(message = "This method was deprecated since v15.3.0. Please refer to the migration guidelines.", replaceWith = @ReplaceWith(expression = "stopTempoTracking(resultReceiver)", imports = "au.com.melmeren.point.net.engine"))
    public void stopTempoTracking() {
        // Always reports STOPPED_BY_APP as the stop reason.
        serviceManagerWorker.stopTempo(TriggerEvent.TempoStopEvent.StopReason.STOPPED_BY_APP);
    }
}
