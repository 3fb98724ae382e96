/*
 * Receives location alarm broadcasts while the service controller reports that it is running. It
 * dispatches each one by its location_service_code extra, either to resume location updates or to
 * check for update starvation in LocationJobService.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluedotLocationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context1, final Intent intent) {

        final Context context = context1.getApplicationContext();

        if (intent == null || !ServiceController.running) {
            return;
        }

        // A missing extra reads as 0, and a code that matches neither constant is ignored.
        if (intent.getIntExtra("location_service_code", 0) == EngineConstants.RESUME_UPDATE_CODE) {

            LocationJobService.getInstance(context).resumeUpdate();

            SdkLogger.log("JobIntentService: Resume Update ", context, true, true);

        } else if (intent.getIntExtra("location_service_code", 0) == EngineConstants.STARVATION_CHECK_CODE) {

            LocationJobService.getInstance(context).checkStarvation();

            SdkLogger.log("JobIntentService: Check starvation", context, true, true);
        }

    }
}
