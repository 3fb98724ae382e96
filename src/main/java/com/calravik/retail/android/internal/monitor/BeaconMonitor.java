/*
 * Scans for BLE beacons through the AltBeacon BeaconManager and turns ranging results into enter
 * and exit reports. updateMonitoredRegions sets up parsers, scan periods and notifiers, and brings
 * the monitored regions in line with a UUID list. Region-state callbacks and onReceive then start
 * ranging those regions. Each ranging result is stored per region in regionBeacons. A report is
 * then queued through eventSink unless one finished within the last 9 seconds or one is running
 * for that region. rangeRegion runs reportEvents under scanLock, which hands entered and exited
 * beacons to the listener and broadcasts one intent per beacon.
 */
package com.calravik.retail.android.internal.monitor;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.di.StringBuilders;
import com.calravik.retail.android.internal.geofence.BeaconService2;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.helpers.ExpiringCache;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.Sink;
import com.calravik.retail.android.internal.helpers.TimedSet;
import com.calravik.retail.android.internal.model.Beacon2;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.SystemStickyNotificationFactory;
import com.calravik.retail.android.internal.platform.SystemStickyNotificationFactory;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;

public final class BeaconMonitor extends BroadcastReceiver implements  BeaconMonitorCallback {

	public final BeaconManager beaconManager;
	public final Settings config;
	public final SystemStickyNotificationFactory contextProvider;
	public final PermissionChecker settings;
	public final EntryListener eventSink;
	public final Context context;
	public final boolean foregroundScanning;

	/**
	 * Beacon sets per region, read and written only inside regionLock. The cache receives
	 * scanPeriod's initial value, DISABLED_PERIOD, as its constructor argument.
	 */
	public ExpiringCache<Region, TimedSet<Beacon>> regionBeacons;

	/**
	 * Ids of regions with a report in progress. This set is touched only while scanLock is held.
	 */
	public final HashSet<Identifier> activeRegions;
	/**
	 * Held for the whole of rangeRegion, so reports run one at a time. Callers wait at most 50 ms
	 * for it and give up otherwise.
	 */
	public final ReentrantLock scanLock;

	public final Sink tokenFactory;
	public MonitorCallbackListener listener;

	/**
	 * Time in ms when the last report finished. It is volatile because the throttle checks read it
	 * without taking scanLock. Its starting value of 0 lets the first report through.
	 */
	public volatile long lastScanTime;
	public BeaconMonitorNotifier monitorNotifier;

	public RangeNotifier rangeNotifier;

	public final Object regionLock = new Object();

	/**
	 * The value scanPeriod takes unless updateMonitoredRegions turns on foreground service
	 * scanning.
	 */
	private static final long DISABLED_PERIOD = 36000L;
	/**
	 * Minimum gap between reports. With lastScanTime = 100000, a result at 105000 is skipped
	 * (109000 > 105000), while one at 110000 goes through.
	 */
	private static final long ACTIVE_PERIOD = 9000L;

	private static final long FOREGROUND_SCAN_PERIOD = 6000L;

	public long scanPeriod = DISABLED_PERIOD;

	public BeaconMonitor(Context context,
												 PermissionChecker settings,
												 Sink tokenFactory,
												 Settings config,
												 EntryListener eventSink,
												 SystemStickyNotificationFactory contextProvider,
												 boolean foregroundScanning) {
		this.settings = settings;
		this.beaconManager = BeaconManager.getInstanceForApplication(context);
		this.tokenFactory = tokenFactory;
		this.config = config;
		this.eventSink = eventSink;
		this.contextProvider = contextProvider;
		this.context = context;

		this.regionBeacons = new ExpiringCache<>(scanPeriod);
		this.activeRegions = new HashSet<>();
		this.scanLock = new ReentrantLock();

		this.foregroundScanning = foregroundScanning;
	}

	/**
	 * Checks the 9-second throttle again when the queued task runs, because another report may
	 * have finished after the task was queued. An interrupt while waiting for the lock drops the
	 * report.
	 */
	private void scanThrottled(Collection<Beacon> beaconsInfo, Region region) {
		try {
			final boolean isTooRecent = lastScanTime + ACTIVE_PERIOD > System.currentTimeMillis();
			if (isTooRecent) {
				return;
			}
			rangeRegion(beaconsInfo, region);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * RangeNotifier callback. It always records the result, then queues a report only if no report
	 * is too recent, the lock is free within 50 ms, and the region has no report running.
	 */
	private void onBeaconsRanged(Collection<Beacon> beaconsInfo, Region region) {
		String.valueOf(beaconsInfo.size());
		region.getId1().toString();
		synchronized (regionLock) {
			TimedSet<Beacon> beacons = regionBeacons.getValue(region);
			// First result for this region: a new set is put straight into the cache maps, stamped
			// with the current time.
			if (beacons == null) {
				beacons = new TimedSet<>();
				regionBeacons.expiryTimes.put(region, System.currentTimeMillis());
				regionBeacons.values.put(region, beacons);
			}
			beacons.addAllTracked(beaconsInfo);
		}

		// Skip reporting while the last report is too recent
		final boolean isTooRecent = lastScanTime + ACTIVE_PERIOD > System.currentTimeMillis();
		if (!isTooRecent) {
			try {
				final boolean acquired = scanLock.tryLock(50, TimeUnit.MILLISECONDS);
				// Lock busy: this result is recorded but not reported.
				if (!acquired) {
					region.getId1().toString();
				} else if (activeRegions.contains(region.getId1())) {
					region.getId1().toString();
					scanLock.unlock();
				} else {
					// The lock is released before scheduling so the queued task can take it.
					// rangeRegion then checks both conditions again under the lock.
					scanLock.unlock();
					scheduleRange(beaconsInfo, region);
				}
			} catch (InterruptedException ignored) {
			}
		}
	}

	/**
	 * Wraps the throttled report in a task and hands it to eventSink.onExit, capturing the beacon
	 * list and region as given.
	 */
	public void scheduleRange(Collection<Beacon> beaconsInfo, Region region) {
		eventSink.onExit(() -> {
			scanThrottled(beaconsInfo, region);
		});
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// On any received broadcast, starts ranging every monitored region that is not already
		// being ranged. The intent's content is not read.
		final Collection<Region> monitoredRegions = beaconManager.getMonitoredRegions();

		for (Region region : monitoredRegions) {
			final Collection<Region> rangedRegions = beaconManager.getRangedRegions();
			if (!rangedRegions.contains(region)) {
				beaconManager.startRangingBeacons(region);
			}
		}
	}

	/**
	 * Returns without changing anything when fine location is missing or Bluetooth LE is
	 * unavailable. The lock and context parameters are not used.
	 */
	public void updateMonitoredRegions(Collection<UUID> monitoredUUIDs, EntryCallback lock, Option<PlotContext> context) {

		if (!settings.hasFineLocation()) {
			return;
		}

		try {
			if (!beaconManager.checkAvailability()) {
				return;
			}
		}
		catch(BleNotAvailableException exception) {
			return;
		}

		if (foregroundScanning && !beaconManager.isAnyConsumerBound()) {
			// Scan from a foreground service when no consumer is bound yet
			scanPeriod = FOREGROUND_SCAN_PERIOD;

			String notificationText = config.getStickyNotificationText().getOrElse("");
			Intent serviceIntent = new Intent(this.context, BeaconService.class);
			serviceIntent.setAction(Intent.ACTION_MAIN);
			Option<Integer> notificationIcon = config.getSmallIcon();
			// The notification's PendingIntent is built with the Context held by this factory's
			// own contextProvider.
			SystemStickyNotificationFactory notificationBuilder = (SystemStickyNotificationFactory) contextProvider;
			// Tapping the sticky notification starts the library's BeaconService. Request code
			// 1009 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
			// FLAG_IMMUTABLE keeps it from being modified.
			PendingIntent pendingIntent = PendingIntent.getService(notificationBuilder.contextProvider.context, 1009, serviceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification foregroundScanNotification = notificationBuilder.buildNotification(None.getInstance(),
					new Some<>(pendingIntent), notificationText, notificationIcon);
			// 456 is the notification id the manager uses for its foreground service notification.
			beaconManager.enableForegroundServiceScanning(foregroundScanNotification, 456);
		} else {
			scanPeriod = DISABLED_PERIOD;
		}


		Option<String> legacyLayoutsOption = config.getBeaconMonitoringLayout();
		if (legacyLayoutsOption.isDefined()) {
			String legacyLayouts = legacyLayoutsOption.get();
			// Layouts are separated by %, so "A%B" adds two parsers, one per layout.
			final String[] split = legacyLayouts.split("%");
			for (String layout : split) {
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(layout));
			}
		} else {
			// Default layout, used only when no layout is configured.
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		}


		// These periods are in milliseconds, and applySettings makes the changed periods take
		// effect.
		beaconManager.setBackgroundScanPeriod(12000);
		beaconManager.setForegroundScanPeriod(2000);
		beaconManager.setForegroundBetweenScanPeriod(9100);
		beaconManager.applySettings();

		// Removing before adding keeps exactly one monitor notifier and one range notifier
		// registered across repeated calls. Both are created once and reused.
		beaconManager.removeAllMonitorNotifiers();
		beaconManager.addMonitorNotifier(monitorNotifier != null ? monitorNotifier : (monitorNotifier = new BeaconMonitorNotifier(this)));
		beaconManager.removeAllRangeNotifiers();
		beaconManager.addRangeNotifier(getRangeNotifier());

		final HashSet<Identifier> monitoredBeaconIds = new HashSet<>(monitoredUUIDs.size());
		for (UUID beacon : monitoredUUIDs) {
			monitoredBeaconIds.add(Identifier.parse(beacon.toString()));
		}

		// Example: with {A, B} wanted and {B, C} monitored, C is stopped here, A is started below,
		// and B keeps running.
		for (Region region: beaconManager.getMonitoredRegions()) {
			if (!monitoredBeaconIds.contains(region.getId1())) {
				beaconManager.stopMonitoring(region);
			}
		}

		final Collection<Region> monitoredRegions = beaconManager.getMonitoredRegions();
		final HashSet<Identifier> ids = new HashSet<>(monitoredRegions.size());
		for (Region region : monitoredRegions) {
			ids.add(region.getId1());
		}

		for (Identifier id: monitoredBeaconIds) {
			if (!ids.contains(id)) {
				id.toString();
				// The region is named by the UUID text and matches on the UUID alone, because null
				// major and minor match any value.
				beaconManager.startMonitoring(new Region(id.toString(), id, null, null));
			}
		}
	}

	/**
	 * Stops every region currently monitored. Ranging is not stopped here, and lock is not used.
	 */
	public void stopAllMonitoring(EntryCallback lock) {
		final Collection<Region> monitoredRegions = beaconManager.getMonitoredRegions();
		final List<Region> regionsToStop = new LinkedList<>();
		for (Region region : monitoredRegions) {
			regionsToStop.add(region);
			beaconManager.stopMonitoring(region);
		}
	}

	public void setListener(MonitorCallbackListener listener) {
		this.listener = listener;
	}

	/**
	 * Created once, so every call passes the same instance to removeAllRangeNotifiers and
	 * addRangeNotifier.
	 */
	public RangeNotifier getRangeNotifier() {
		if (rangeNotifier == null) {
			rangeNotifier = this::onBeaconsRanged;
		}
		return rangeNotifier;
	}

	/**
	 * Runs one report. It waits up to 50 ms for scanLock and checks the running-region and
	 * 9-second conditions again. It then marks the region active and asks tokenFactory, which must
	 * be a BroadcastLockFactory, for a lock named after the region.
	 */
	public void rangeRegion(Collection<Beacon> seenBeacons, Region region) throws InterruptedException {

		final boolean acquired = scanLock.tryLock(50, TimeUnit.MILLISECONDS);
		if (!acquired) {
			region.getId1().toString();
			return;
		}
		if (activeRegions.contains(region.getId1()) || lastScanTime + ACTIVE_PERIOD > System.currentTimeMillis()) {
			region.getId1().toString();
			scanLock.unlock();
			return;
		}
		activeRegions.add(region.getId1());

		EntryCallback lock;
		lock = ((BroadcastLockFactory) tokenFactory).newLock(StringBuilders.newStringBuilder("AltBeaconMonitoringActivity_match_").append(region.getId1().toString()).toString());
		// The finally block runs even if reporting throws. It completes the named lock, clears the
		// region, starts the 9-second throttle window from now, and releases scanLock.
		try {
			reportEvents(seenBeacons, lock);
		} finally {
			((BroadcastLockFactory.BroadcastLock) lock).onComplete(StringBuilders.newStringBuilder("AltBeaconMonitoringActivity_match_").append(region.getId1().toString()).toString());
			activeRegions.remove(region.getId1());
			lastScanTime = System.currentTimeMillis();
			scanLock.unlock();
		}
	}

	/**
	 * The entered set comes from the recent beacons of every unexpired region. The exit set comes
	 * from stale beacons missing from this scan's list. Both sets, with the lock, go to the
	 * listener (which must be a BeaconService2) and then to notifyTransitions.
	 */
	public void reportEvents(Collection<Beacon> seenBeacons, EntryCallback lock) {

		final Set<Beacon2> beacons2;
		{
			final Set<Beacon2> nextBeacons = new LinkedHashSet<>();
			synchronized (regionLock) {
				for (TimedSet<Beacon> beacons : regionBeacons.getValidValues()) {
					nextBeacons.addAll(beaconsToSet(beacons.getRecent()));
				}
			}
			beacons2 = nextBeacons;
		}

		final Set<Beacon2> exitBeacons2;
		{
			final Set<Beacon2> exitBeacons = new LinkedHashSet<>();
			synchronized (regionLock) {
				for (TimedSet<Beacon> beacons : regionBeacons.getValidValues()) {
					if (beacons == null) {
						continue;
					}
					final Set<Beacon> staleExitBeacons = beacons.getStale();
					for (Beacon staleExitBeacon : staleExitBeacons) {
						// Only beacons absent from the current ranging result count as exits, so a
						// stale entry that was just seen again is not reported.
						if (!seenBeacons.contains(staleExitBeacon)) {
							exitBeacons.add(new Beacon2(staleExitBeacon.getId1().toUuid(), staleExitBeacon.getId2().toInt(), staleExitBeacon.getId3().toInt(), staleExitBeacon.getDistance()));
						}
					}
				}
			}

			exitBeacons2 = exitBeacons;
		}

		BeaconService2 beaconServiceListener = (BeaconService2) listener;
		beaconServiceListener.onTrigger(beacons2, exitBeacons2, lock);
		notifyTransitions(beacons2, exitBeacons2, context, lock);
	}

	/**
	 * Converts each beacon to a Beacon2 built from its UUID, integer major and minor, and
	 * distance.
	 */
	public Set<Beacon2> beaconsToSet(Collection<Beacon> seenBeacons) {
		final HashSet<Beacon2> ret = new HashSet<>(seenBeacons.size());
		for (Beacon beacon : seenBeacons) {
			ret.add(new Beacon2(beacon.getId1().toUuid(), beacon.getId2().toInt(), beacon.getId3().toInt(), beacon.getDistance()));
		}
		return ret;
	}
}
