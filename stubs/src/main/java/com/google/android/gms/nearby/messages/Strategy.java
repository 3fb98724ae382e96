// Stand-in for the Nearby Strategy, which no registry serves: how a subscription discovers
// messages. Only the Bluetooth LE strategy is used by callers.
package com.google.android.gms.nearby.messages;

public final class Strategy {
  public static final Strategy BLE_ONLY = new Strategy("BLE_ONLY");

  private final String name;

  private Strategy(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
