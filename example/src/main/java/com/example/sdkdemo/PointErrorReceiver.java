/*
 * Forwards each service error point reports here into the app's event log, with the "point:"
 * prefix the test run searches by.
 */
package com.example.sdkdemo;

import android.content.Context;

import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.BluedotServiceReceiver;

/** point's service errors (action io.bluedot.point.SERVICE). */
public class PointErrorReceiver extends BluedotServiceReceiver {
    @Override
    public void onBluedotServiceError(BDError error, Context context) {
        ExampleApp.record("point: service error: " + error.getReason());
    }
}
