/*
 * An Android service whose start commands enable or stop the SDK's service controller and choose
 * whether the system should restart the service. The static backgroundMode flag decides between a
 * sticky and a non-sticky start, and it is set from the start intent or through setBackgroundMode.
 * Binding is not supported, because onBind returns null.
 */
package au.com.melmeren.point.net.engine;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public final class BlueDotPointService extends Service {
    private static boolean backgroundMode;

    public final static String TAG = "BlueDotPointService";

    private ServiceController controller;

    public static void setBackgroundMode(boolean mode) {
        backgroundMode = mode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = ServiceController.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SdkLogger.log("BlueDotPointService destroyed",this,true,true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is what Android delivers when it restarts a sticky service. In that case
        // the controller is re-enabled and the service stays sticky.
        if (intent != null) {

            // If STOP received stop the service
            if ("STOP".equals(intent.getAction())) {
                SdkLogger.log("-- Stop SDK and stopSelf Called 1",this,true,true);
                // The controller shuts down first, then the service stops and the foreground
                // notification is refreshed.
                controller.onServiceDestroy(this);
                stopSelf();
                ServiceManagerWorker.getInstance(getApplicationContext()).updateForegroundNotification();

                return START_NOT_STICKY;
            }

            // From API 26 on, if there is no foreground notification, the command goes to the
            // default Service handling and the controller is not started.
            if (Build.VERSION.SDK_INT >= 26) {
                if (ServiceManagerWorker.getInstance(this).getForegroundNotification() == null) {
                    return super.onStartCommand(intent, flags, startId);
                }
            }

            controller.onServiceStart(this);

            // A missing extra counts as false, which gives a non-sticky start with the controller
            // disabled.
            boolean mode = intent.getBooleanExtra("background_mode", false);
            backgroundMode = mode;

            if (backgroundMode){
                ServiceController.setEnabled(true);
                SdkLogger.log("BlueDot service started as STICKY onStartCommand", this, true, true);
                return START_STICKY;
            } else {
                ServiceController.setEnabled(false);
                return START_NOT_STICKY;
            }
        } else {
            ServiceController.setEnabled(true);
            SdkLogger.log("BlueDot service started as STICKY intent is null",this,true,true);
            return START_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
        SdkLogger.log("-- onTaskRemoved service",this,true,true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
