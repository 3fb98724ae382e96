// Stand-in for the AltBeacon BeaconManager, which no registry serves: the per-application manager
// of beacon monitoring and ranging. There is no Bluetooth scanning here: it keeps its parsers,
// notifiers, scan settings and monitored/ranged regions in memory, and checkAvailability reports
// what the device (PackageManager feature, Bluetooth adapter state) says about Bluetooth LE.
// Scanning counts as bound to a consumer while any region is monitored or ranged.
package org.altbeacon.beacon;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {
  private static BeaconManager instance;

  private final Context context;
  private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
  private final Set<MonitorNotifier> monitorNotifiers = new CopyOnWriteArraySet<>();
  private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
  private final Set<Region> monitoredRegions = new LinkedHashSet<>();
  private final Set<Region> rangedRegions = new LinkedHashSet<>();

  private long backgroundScanPeriod;
  private long foregroundScanPeriod;
  private long foregroundBetweenScanPeriod;
  /** The scan periods as last applied with applySettings: {background, foreground, between}. */
  private long[] appliedScanPeriods;

  private Notification foregroundServiceNotification;
  private int foregroundServiceNotificationId;

  private BeaconManager(Context context) {
    this.context = context;
  }

  public static synchronized BeaconManager getInstanceForApplication(Context context) {
    if (instance == null) {
      Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      instance = new BeaconManager(app);
    }
    return instance;
  }

  /**
   * True when Bluetooth LE is on; false when it is off.
   * @throws BleNotAvailableException when the device has no Bluetooth LE
   */
  public boolean checkAvailability() throws BleNotAvailableException {
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      throw new BleNotAvailableException("Bluetooth LE not supported by this device");
    }
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    if (adapter == null) {
      throw new BleNotAvailableException("Bluetooth not supported by this device");
    }
    return adapter.isEnabled();
  }

  public synchronized boolean isAnyConsumerBound() {
    return !monitoredRegions.isEmpty() || !rangedRegions.isEmpty();
  }

  /** Scans from a foreground service showing this notification; only before scanning is bound. */
  public synchronized void enableForegroundServiceScanning(Notification notification, int notificationId) {
    if (isAnyConsumerBound()) {
      throw new IllegalStateException("May not be called after a consumer has been bound.");
    }
    if (notification == null) {
      throw new NullPointerException("Notification cannot be null");
    }
    foregroundServiceNotification = notification;
    foregroundServiceNotificationId = notificationId;
  }

  /** The live list of parsers; callers add to it. */
  public List<BeaconParser> getBeaconParsers() {
    return beaconParsers;
  }

  public synchronized void setBackgroundScanPeriod(long p) {
    backgroundScanPeriod = p;
  }

  public synchronized void setForegroundScanPeriod(long p) {
    foregroundScanPeriod = p;
  }

  public synchronized void setForegroundBetweenScanPeriod(long p) {
    foregroundBetweenScanPeriod = p;
  }

  /** Makes the scan periods set so far the ones in force. */
  public synchronized void applySettings() {
    appliedScanPeriods = new long[] {backgroundScanPeriod, foregroundScanPeriod, foregroundBetweenScanPeriod};
  }

  public void addMonitorNotifier(MonitorNotifier notifier) {
    if (notifier != null) {
      monitorNotifiers.add(notifier);
    }
  }

  public void removeAllMonitorNotifiers() {
    monitorNotifiers.clear();
  }

  public void addRangeNotifier(RangeNotifier notifier) {
    if (notifier != null) {
      rangeNotifiers.add(notifier);
    }
  }

  public void removeAllRangeNotifiers() {
    rangeNotifiers.clear();
  }

  public synchronized void startMonitoring(Region region) {
    monitoredRegions.add(region);
  }

  public synchronized void stopMonitoring(Region region) {
    monitoredRegions.remove(region);
  }

  public synchronized void startRangingBeacons(Region region) {
    rangedRegions.add(region);
  }

  /** A copy, so callers may stop monitoring while they go through it. */
  public synchronized Collection<Region> getMonitoredRegions() {
    return new ArrayList<>(monitoredRegions);
  }

  /** A copy, so callers may change ranging while they go through it. */
  public synchronized Collection<Region> getRangedRegions() {
    return new ArrayList<>(rangedRegions);
  }
}
