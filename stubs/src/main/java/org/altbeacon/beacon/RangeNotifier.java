// Stand-in for the AltBeacon RangeNotifier, which no registry serves: told of the beacons seen in a
// ranged region.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
  void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
