/*
 * Drives a service session around a singleton ControlEngine. The first getInstance marks the
 * controller running and starts the engine. onServiceStart and resume subscribe the application's
 * listeners and begin a session, which logs the battery level and registers a battery receiver;
 * onServiceStart also promotes the service to the foreground. pause and onServiceDestroy end the
 * session: they remove the receiver, cancel the notification retry scheduler and stop the engine.
 * When the engine reports that it has stopped, reset clears the singleton, so the next getInstance
 * creates a fresh controller that starts the engine again.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.PointUtils;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.background.WorkNotificationRetryScheduler;

final class ServiceController {
    private Context context;
    private final ControlEngine engine;
    private BroadcastReceiver batteryReceiver;
    /**
     * running is true from construction until the engine's stop callback runs reset. enabled
     * changes only through setEnabled here.
     */
    static boolean running, enabled;

    private ServiceController(Context context) {
        running = true;
        this.context = context.getApplicationContext();
        engine = ControlEngine.getInstance(context);
        engine.start(this.context);
        SdkLogger.log("BlueDot service created.", context, true, true);
    }

    public static void setEnabled(boolean enabled) {
        ServiceController.enabled = enabled;
    }
    private void subscribeListeners(Context context) {

        if(this.context == null){
            this.context = context.getApplicationContext();
        }

        // The application object serves as the listener when it implements the interface;
        // otherwise null is passed to ServiceManager.
        ApplicationNotificationListener applicationNotificationListener = null;
        if (this.context instanceof ApplicationNotificationListener) {
            applicationNotificationListener = ((ApplicationNotificationListener) this.context);
        }

        ServiceStatusListener serviceStatusListener = null;
        if (this.context instanceof ServiceStatusListener) {
            serviceStatusListener = ((ServiceStatusListener) this.context);
        }

        // Each flag here is true when that listener is missing.
        SdkLogger.log("-- IN SERVICE ApplicationNotificationListener: " + (applicationNotificationListener == null) + " ServiceStatusListener: " + (serviceStatusListener == null), this.context,
                true, true);

        ServiceManager.getInstance(this.context).subscribeForApplicationNotification(applicationNotificationListener);
        ServiceManager.getInstance(this.context).addBlueDotPointServiceStatusListener(serviceStatusListener);
    }

    void onServiceDestroy(Service service) {

        subscribeListeners(service.getApplication());

        endSession();
    }

    void resume(){

        subscribeListeners(this.context);

        beginSession();
    }

    void pause(){

        subscribeListeners(this.context);

        endSession();
    }

    /**
     * Construction also starts the engine, so this call has that side effect the first time and
     * again after each reset.
     */
    public static ServiceController getInstance(Context context) {
        if(instance == null) {
            instance = new ServiceController(context);
        }
        return instance;
    }

    /**
     * The battery level is logged before the receiver is removed. Nulling the receiver lets a
     * later beginSession register a new one.
     */
    private void endSession() {

        SdkLogger.log("SDK_Device_Battery_Level_End," + PointUtils.getBatteryLevel(this.context),this.context,true,true);
        if(batteryReceiver != null){
            this.context.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        SdkLogger.log("SDK_Session_End", context, true, true);

        WorkNotificationRetryScheduler scheduler = new WorkNotificationRetryScheduler(context);
        scheduler.cancel();

        // reset runs only when the engine calls back, and until then getInstance keeps returning
        // this same instance.
        engine.stop(() -> {
            reset();
        });
    }

    private void beginSession() {
        SdkLogger.log("SDK_Session_Begin", context, true, true);
        SdkLogger.log("SDK_Device_Battery_Level_Begin," + PointUtils.getBatteryLevel(this.context),this.context,true,true);
        // resume and onServiceStart can both begin a session, so this check keeps the receiver
        // from being registered twice.
        if(batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The level extra defaults to 0 when the intent lacks it.
                    SdkLogger.log("SDK_Battery_Level_Change," + intent.getIntExtra("level", 0), context, true, true);
                }

                @Override
                public String toString() {
                    return "Battery receiver";
                }
            };
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            this.context.registerReceiver(batteryReceiver, batteryLevelFilter);
        }
    }

    void onServiceStart(Service service){
        subscribeListeners(service.getApplication());
        promoteToForeground(service);

        // Log the session begin and register the battery level receiver
        beginSession();
    }

    /**
     * Both fields are static, so clearing them affects every caller of getInstance.
     */
    private static void reset(){
        running = false;
        instance = null;
    }

    private void promoteToForeground(Service service){
        // Promote to a foreground service on O or later, or earlier when foreground mode is enabled.
        if ( Build.VERSION.SDK_INT < 26 && ! ServiceManagerWorker.getInstance(context).isForegroundMode() ) {
            return;
        }
        final Notification notification = ServiceManagerWorker.getInstance(context).getForegroundNotification();
        if ( notification != null ) {
            service.startForeground( ServiceManagerWorker.getInstance(context).getForegroundId(), notification );
        }
    }

    /**
     * Set by getInstance and cleared by reset.
     */
    private static ServiceController instance = null;
}
