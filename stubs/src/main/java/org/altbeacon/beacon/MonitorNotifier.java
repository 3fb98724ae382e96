// Stand-in for the AltBeacon MonitorNotifier, which no registry serves: told when a monitored
// region is entered or left, and of the state (inside or outside) determined for a region.
package org.altbeacon.beacon;

public interface MonitorNotifier {
  void didEnterRegion(Region region);

  void didExitRegion(Region region);

  void didDetermineStateForRegion(int state, Region region);
}
