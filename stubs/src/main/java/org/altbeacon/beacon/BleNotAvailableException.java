// Stand-in for the AltBeacon BleNotAvailableException, which no registry serves: thrown when the
// device has no Bluetooth LE.
package org.altbeacon.beacon;

public class BleNotAvailableException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public BleNotAvailableException(String message) {
    super(message);
  }
}
