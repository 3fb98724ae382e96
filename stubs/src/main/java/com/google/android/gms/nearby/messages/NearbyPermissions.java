// Stand-in for the Nearby NearbyPermissions, which no registry serves: the permission bits a
// Messages client may use. Only Bluetooth LE is used by callers.
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {
  public static final int BLE = 1 << 1;

  private NearbyPermissions() {
  }
}
