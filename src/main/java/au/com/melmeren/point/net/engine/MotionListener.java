/*
 * Receives the smoothed change in acceleration once AccelerometerMonitor finds it above its
 * threshold.
 */
package au.com.melmeren.point.net.engine;

interface MotionListener {

    void onMagnitudeChanged(double magnitude);
}
