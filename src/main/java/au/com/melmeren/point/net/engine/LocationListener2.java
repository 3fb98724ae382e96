/*
 * Callback that receives one Location at a time.
 */
package au.com.melmeren.point.net.engine;

import android.location.Location;

interface LocationListener2 {

    void onLocation(Location location);
}
