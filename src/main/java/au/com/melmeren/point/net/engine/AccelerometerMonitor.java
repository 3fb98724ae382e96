/*
 * Listens to the accelerometer, and to the magnetometer when there is one, and tells a
 * MotionListener when a smoothed change in acceleration magnitude passes a threshold. getInstance
 * builds one shared monitor, which is enabled only if the device has an accelerometer. start
 * registers for sensor events and sets the listener, and stop unregisters and drops the listener.
 * Each accelerometer sample updates the magnitude, adds its change to a decaying sum, and reports
 * that sum when it exceeds the threshold.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This class keeps the state of the current motion and reports large changes in acceleration.
 */
final class AccelerometerMonitor implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private float magnitude;
    private float previousMagnitude;
    private float smoothedDelta;   // low-pass filtered change in magnitude

    private boolean enabled = false;
    private int sampleCount;

    // minimum smoothed change in magnitude that is reported to the listener
    private float threshold = 0.36f;
    private MotionListener listener;
    private boolean registered;
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];
    private Context context;
    
    private static final String TAG = "e0";

    private static AccelerometerMonitor instance;

    private AccelerometerMonitor(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null)
            setEnabled(true);
    }

    /**
     * The first call decides the context and sensors, and later contexts are ignored.
     */
    protected static AccelerometerMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new AccelerometerMonitor(context);
        }
        return instance;
    }

    /**
     * Registration happens only when enabled and not yet registered, so a repeated call just swaps
     * the listener. When disabled, the listener is stored but no events ever arrive.
     */
    protected void start(MotionListener listener) {
        if (isEnabled() && !registered) {
            smoothedDelta = 0f;
            // Seeding both magnitudes with gravity keeps a device at rest from showing a false
            // jump of about 9.81 on its first sample.
            magnitude = previousMagnitude = SensorManager.GRAVITY_EARTH;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            if (magnetometer != null) {
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
            registered = true;
            sampleCount = 0;
        }
        this.listener = listener;
    }

    /**
     * The listener is cleared only when the monitor was registered.
     */
    protected void stop() {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
            listener = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both sensors advance the count, so this logs on the first callback and then on every
        // 166th callback of either kind.
        if (sampleCount % 166 == 0) {
            SdkLogger.log("ME onSensorChanged", context, false, true);
        }
        sampleCount++;
        // These are read before the type check, so each event from either sensor is expected to
        // carry at least three values.
        final float rawX = event.values[0];
        final float rawY = event.values[1];
        final float rawZ = event.values[2];
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
            previousMagnitude = magnitude;
            magnitude = (float) Math.sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ);
            final float delta = magnitude - previousMagnitude;
            // The previous sum decays by 10% and the new change is added. For example, a sum of
            // 0.2 and a delta of 0.2 give 0.38, which passes the 0.36 threshold.
            smoothedDelta = smoothedDelta * 0.9f  + delta;
            final float smoothedAbsoluteDeltaMagnitude = Math.abs(smoothedDelta);
            // Storing the absolute value keeps the sum non-negative, and a sharp drop still
            // counts. For example, 0.5 with a delta of -1.0 gives |0.45 - 1.0| = 0.55.
            smoothedDelta = smoothedAbsoluteDeltaMagnitude;
            // Is a strong mode change likely?
            if (smoothedAbsoluteDeltaMagnitude > threshold && listener != null) {
                listener.onMagnitudeChanged(smoothedAbsoluteDeltaMagnitude);
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magneticValues, 0, 3);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected boolean isEnabled() {
        return enabled;
    }

    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
