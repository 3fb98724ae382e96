// Stand-in for the AltBeacon BeaconParser, which no registry serves: holds the layout expression
// that describes a beacon advertisement (comma-separated terms such as "m:2-3=0215,i:4-19"). Nothing
// is scanned here, so the layout is kept as given.
package org.altbeacon.beacon;

public class BeaconParser {
  private String beaconLayout;

  public BeaconParser setBeaconLayout(String beaconLayout) {
    this.beaconLayout = beaconLayout;
    return this;
  }

  @Override
  public String toString() {
    return "BeaconParser(" + beaconLayout + ")";
  }
}
