package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Restarts geotriggering after the device boots. ServiceManagerWorker enables this receiver while
 * geotriggering runs in background mode and disables it when geotriggering stops.
 */
public class BluedotBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        ServiceManagerWorker worker = ServiceManagerWorker.getInstance(context);
        if (!worker.isInitialised()) {
            return;
        }
        SdkLogger.log("Device booted, restarting GeoTriggering", context, true, true);

        // The foreground notification does not survive a reboot, so from API 26 the periodic
        // work takes the service's place, as in startGeoTriggering without a notification.
        if (Build.VERSION.SDK_INT < 26) {
            Intent serviceIntent = new Intent(context, BlueDotPointService.class);
            serviceIntent.putExtra("background_mode", true);
            context.startService(serviceIntent);
        } else {
            worker.startGeoTriggerWork();
        }
    }
}
