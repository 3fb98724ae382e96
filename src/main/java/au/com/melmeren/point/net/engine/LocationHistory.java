/*
 * Keeps the last two locations passed to addLocation and derives a speed and an accuracy bound
 * from them.
 */
package au.com.melmeren.point.net.engine;

import android.location.Location;

/**
 * This class computes the speed.
 */
class LocationHistory {

    private volatile Location previousLocation;
    private volatile Location currentLocation;

    private static LocationHistory instance;
    protected LocationHistory() {
    }

    public static LocationHistory getInstance() {
        if (instance == null) {
            instance = new LocationHistory();
        }
        return instance;
    }

    /**
     * Computes the speed.
     * @return The speed in m/s and its accuracy, or null if unknown.
     */
    public synchronized FloatPair computeSpeed() {
        // previousLocation is the older fix, so the elapsed time is the newer fix's time minus the
        // older one's.
        final Location lastLocation = previousLocation;
        final Location lastLastLocation = currentLocation;
        if (lastLocation == null || lastLastLocation == null)
            return null;
        final long deltaTms = lastLastLocation.getTime() - lastLocation.getTime(); // milliseconds
        // Fixes with equal timestamps return null, which avoids dividing by zero.
        if (deltaTms == 0)
            return null;
        final float deltaDm = lastLocation.distanceTo(lastLastLocation);
        // Metres times 1000 over milliseconds gives m/s. For example, 50 m over 10000 ms gives 5
        // m/s.
        final float speed = (deltaDm * 1000f) / deltaTms;
        float accuracy = -1f;
        if (lastLocation.hasAccuracy() && lastLastLocation.hasAccuracy())
            accuracy = 2f * (lastLocation.getAccuracy() + lastLastLocation.getAccuracy());
        return new FloatPair(speed, accuracy);
    }

    public synchronized void addLocation(Location location) {
        previousLocation = currentLocation;
        currentLocation = location;
    }
}
