// Stand-in for the AltBeacon BeaconService, which no registry serves: the Android Service that
// scans for beacons. There is no Bluetooth here, so it scans nothing and offers no binding.
package org.altbeacon.beacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BeaconService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
