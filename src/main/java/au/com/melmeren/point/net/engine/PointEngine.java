/*
 * Singleton that turns each location update into a scan level for beacon listeners and decides
 * when to fetch new rules. onLocationChanged stores the update, schedules a paging download once
 * it reaches 70% of the current page radius from the page center, picks HIGH or LOW from checkout
 * state and distance to the nearest fence, and at times reports beacons near the update. Rule sets
 * come back through onRulesUpdated, which sets the page circle and hands the rules to
 * GeoZoneEngine. start() seeds the engine with the newest known location and resumes persisted
 * rules; stop() marks it stopped and clears the singleton. Push data can also trigger a sync
 * download, at most once a minute.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.PointUtils;
import au.com.melmeren.point.RuleDownloadError;
import au.com.melmeren.point.background.DownloadSource;
import au.com.melmeren.point.background.RuleSetUpdateListener;
import au.com.melmeren.point.background.RulesController;
import au.com.melmeren.point.background.RulesDownloader;
import au.com.melmeren.point.background.WorkRulesRequestScheduler;
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate;
import au.com.melmeren.process.geo.metrics.PlanarMetric;
import au.com.melmeren.ruleEngine.model.rule.Rule;
import au.com.melmeren.ruleEngine.model.rule.RuleSet;
import au.com.melmeren.web.api.model.rules.RulesResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.threeten.bp.Instant;

/**
 * Receives location updates and rule sets, decides when the current page of rules must be
 * reloaded and notifies the listeners about the scan level and the beacons nearby.
 */
final class PointEngine implements LocationListener2, RuleSetUpdateListener {

    private static PointEngine instance;

    private Context context;

    private final FencesChangeTimestamp fencesChangeTimestamp;

    private RulesController rulesController;


    /**
     * Null until a circular geometry arrives; while null, isPageReloadRequired always returns
     * false.
     */
    private Circle currentPage; //Current page is a circle approximation of
    // current set of rules

    private Instant rulesUpdatedAt;

    private LocationUpdate currentLocation = null;
    /**
     * Anchor for page reloads and for the beacon distance check; moved to the update that triggers
     * either of them.
     */
    private LocationUpdate lastTriggeredLocation = null;

    /**
     * Starts at -1, which getScanLevel maps to LOW.
     */
    private double currentDistance = -1;

    /**
     * True until the first applyRules, so the started broadcast goes out at most once per
     * instance.
     */
    private boolean startedBroadcastPending;

    private final CopyOnWriteArrayList<BeaconListener> beaconListeners;

    /**
     * Epoch milliseconds of the last push-triggered sync; 0 lets the first qualifying push
     * through.
     */
    private long lastSyncTime = 0;

    /**
     * Rechecked after slow steps in onLocationChanged and applyRules, so work begun before stop()
     * ends early.
     */
    private boolean stopped = false;

    /**
     * With a null context neither context nor rulesController is set; scheduleDownload and stop
     * check context before using the controller.
     */
    private PointEngine(Context context) {

        beaconListeners = new CopyOnWriteArrayList<>();
        fencesChangeTimestamp = FencesChangeTimestamp.getInstance(context);
        startedBroadcastPending = true;

        if (context != null) {
            this.context = context.getApplicationContext();
            WorkRulesRequestScheduler<RuleDownloadWorker> rulesRequestScheduler = new WorkRulesRequestScheduler<>(WorkManager.getInstance(context), RuleDownloadWorker.class);
            rulesController = new RulesDownloader(this,
                    SdkPreferences.getInstance(context), rulesRequestScheduler,
                    new ContextLogger(context), PointEngine::parseRules);
        }
    }

    private static RulesResponse parseRules(String data) {
        return new JsonModelReader().parseRulesResponse(data);
    }

    private double getSafeGoLowDistance() {
        return ControlEngine.getInstance(context).getRemoteConfig().getSafelyGoLowDistance();
    }

    double getCurrentDistance() {
        return this.currentDistance;
    }

    /**
     * Main processing method: This method analyzes the new location and:
     * 1. Checks if the new location requires reloading of the current page
     * 2. Calculates the distance to the nearest fence and notifies the resulting scan level
     * 3. In case there are beacons, it calculates the distance to the nearest beacons
     *
     * @param locUpdate the new location update
     */
    void onLocationChanged(final LocationUpdate locUpdate) {


        // Only the page state is updated under the lock; the distance and scan-level work below
        // runs outside it, which is why stopped is checked again later.
        synchronized (this) {
            if (stopped) return;

            this.currentLocation = locUpdate;

            // The first update seeds the anchor, so the first beacon distance below is 0.
            if (lastTriggeredLocation == null) {

                lastTriggeredLocation = locUpdate;
            }

            if (isPageReloadRequired(locUpdate)) {

                SdkLogger.log("PE oLC(): reloadPage()=true", context, true, true);

                // Moves the anchor and persists the update so start() can replay it after a
                // restart.
                lastTriggeredLocation = locUpdate;
                scheduleDownload(DownloadSource.PAGING);
                if (context != null) {
                    SdkPreferences.getInstance(context).saveLocation(locUpdate);
                }

            }
        }
        final boolean isGeoFenceCheckoutDue = CheckoutEngine.getInstance(context).isCheckOutDue(locUpdate);
        final boolean isChangeFetchTime = fencesChangeTimestamp.isChangeTimestampExpired(System.currentTimeMillis());
        currentDistance = calculateDistance(locUpdate);

        // stop() may have run while the nearest distance was being computed.
        if (stopped) return;

        ScanLevel command;

        String levelOfDistance = "PE oLC(): d=" + String.format("%.2f", currentDistance) + " ";

        levelOfDistance += "iGRFCF=" + isGeoFenceCheckoutDue;

        // A due checkout forces HIGH whatever the distance.
        command = isGeoFenceCheckoutDue ? ScanLevel.HIGH : getScanLevel(currentDistance, locUpdate);


        SdkLogger.log(levelOfDistance, context, true, true);

        for (BeaconListener listener : beaconListeners) {


            listener.onScanLevelChanged(command);
        }

        if (GeoZoneEngine.getInstance(context).isHasBeacons()) {
            // With a trigger threshold of 50 and the anchor 60 m away, a GPS update passes the
            // distance filter; a network-provider update never does, so only an expired change
            // timestamp can trigger the beacon check.
            final double distance = lastTriggeredLocation.distanceTo(locUpdate);
            final boolean distanceTriggerEnabledOrGoogleServices = !(locUpdate.getProvider().equals(LocationManager.NETWORK_PROVIDER));
            final boolean filterOnDistanceTravelled =  distanceTriggerEnabledOrGoogleServices && distance >= getTriggerThreshold();


            SdkLogger.log("PE oLC(): iFSCE=" + isChangeFetchTime + " tFEOG=" + filterOnDistanceTravelled + "(d=" + distance +")", context, true, true);

            if (isChangeFetchTime || filterOnDistanceTravelled) {
                // Reset the anchor so the next beacon check measures from here.
                lastTriggeredLocation = locUpdate;
                calculateDistanceToBeacons(locUpdate);
            }
        }
    }


    Instant getRulesUpdatedAt() {
        return rulesUpdatedAt;
    }


    /**
     * Clears the singleton so the next getInstance builds a new engine; with a null context the
     * controller and listener removal are skipped.
     */
    protected void stop() {
        stopped = true;
        if (context != null) {
            rulesController.stop();
            ControlEngine.getInstance(context).removeLocationListener(this);
        }
        PointEngine.instance = null;

    }

    /**
     * Replays whichever is newer by millisecond timestamp, the passive provider's last location or
     * the stored one; the replay runs before this engine registers as a location listener. A
     * SecurityException is ignored, since ControlEngine.start checks the permission first.
     */
    void start() {

        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locMgr != null) {
            SdkPreferences prefs = SdkPreferences.getInstance(context);
            try {
                Location lastKnownLocation = locMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                LocationUpdate lastStoredLocation = prefs.getLastLocation();
                if (lastKnownLocation != null) {
                    if (lastKnownLocation.getTime() > lastStoredLocation.getTimestamp()) {
                        onLocation(lastKnownLocation);
                    } else {
                        onLocationChanged(lastStoredLocation);
                    }
                } else {
                    onLocationChanged(lastStoredLocation);
                }

            } catch (SecurityException se) {
                //Handled in ControlEngine
            }

            ControlEngine.getInstance(context).addLocationListener(this);
            rulesController.resumePersistedRules();
        } else {
            ControlEngine.getInstance(context).onError(new BDNetworkError("Unable to start location engine Error#9906", true));
        }

    }

    private double calculateDistance(LocationUpdate locUpdate) {
        return GeoZoneEngine.getInstance(context).evaluateNearestDistance(locUpdate);
    }

    /**
     * Checks whether a page reload is required, that is whether the location update is at
     * 70% of the current page radius or further away from its center.
     *
     * @param locUpdate triggered location update that should be taken to consideration
     * @return whether it should trigger a page reload
     */
    boolean isPageReloadRequired(LocationUpdate locUpdate) {

        if (currentPage == null) {
            return false;
        }

        // The center becomes a LocationUpdate with zero time and accuracy only so distanceTo can
        // be used.
        LocationUpdate centerLoc = new LocationUpdate(0, currentPage.getCenter().getLatitude(), currentPage.getCenter().getLongitude(), 0, null);

        double distance = centerLoc.distanceTo(locUpdate);

        // With radius 1000, an update 700 m from the center gives 700 >= 700 and reloads; at 699 m
        // it does not.
        return distance >= (currentPage.getRadius() * 0.7);
    }

    protected static PointEngine getInstance(Context context) {
        if (PointEngine.instance == null) {
            PointEngine.instance = new PointEngine(context);
        }
        return PointEngine.instance;
    }


    public void onRuleUpdatedFailure(String message) {
        SdkLogger.log("PE onRuleUpdatedFailure()", context, true, true);
        PointUtils.broadcastError(new RuleDownloadError(message), context);
    }


    /**
     * Schedules a sync only when the push yields circles, either no page exists or a circle
     * intersects it, and over 60000 ms have passed since the last push-triggered sync; an
     * overlapping push 30 s after one is ignored, one 61 s after schedules.
     */
    void onPushReceived(Map<String,String> messageData){
        ArrayList<Circle> circles = parseCircles(messageData);
        boolean overlaps = circles != null && circles.size() > 0 &&
                (currentPage == null || overlapsCurrentPage(circles));
        if (overlaps && (new Date().getTime() - this.lastSyncTime > 60000L)) {
            scheduleDownload(DownloadSource.SYNC);
            lastSyncTime = new Date().getTime();
        }
    }

    protected void addBeaconListener(BeaconListener listener) {
        beaconListeners.add(listener);
    }

    @Override
    public void onLocation(Location location) {
        onLocationChanged(new LocationUpdate(location));
    }


    /**
     * With a safe distance of 500 and accuracy 10, the target is 500 + 10 * 30 = 800, so 750 gives
     * HIGH and 900 gives LOW; accuracy -1 adds nothing.
     */
    private ScanLevel getScanLevel(double distance, LocationUpdate locationUpdate) {


        if (distance == -1) {
            return ScanLevel.LOW;
        }

        double targetDistance = getSafeGoLowDistance();

        if (locationUpdate.getAccuracy() != -1f) {
            targetDistance = targetDistance + (locationUpdate.getAccuracy() * 30.0);
        }

        SdkLogger.log("PE getSDKMode(): distanceToSafelyGoLow=" + String.format("%.2f", targetDistance), context, true, true);

        if (distance > targetDistance) {
            return ScanLevel.LOW;
        } else {
            return ScanLevel.HIGH;
        }

    }


    /**
     * Skipped when Bluetooth LE is unavailable; otherwise each beacon found is reported to every
     * listener.
     */
    private void calculateDistanceToBeacons(LocationUpdate locUpdate) {
        if (context != null && !ControlEngine.getInstance(context).isBluetoothLeAvailable()) {
            return;
        }

        HashSet<Beacon> beaconsInSameFence = GeoZoneEngine.getInstance(context).findBeaconsNear(locUpdate);


        if (!beaconsInSameFence.isEmpty()) {
            for (Beacon found : beaconsInSameFence) {

                for (BeaconListener listener : beaconListeners) {
                    SdkLogger.log("PE calculateDistanceToBeacons() adding " + found.getMacAddress(), context, true, true);
                    listener.onBeaconDetected(found);
                }
            }
        }

    }

    @Override
    public void onRulesUpdated(RuleSet update) {

        SdkLogger.log("SDK_Ruleset_Begin, PE onRuleUpdatedSuccess()", context, true, true);

        // The timestamp is set before the page and rules change, so it marks the arrival of the
        // set.
        rulesUpdatedAt = Instant.now();
        setCurrentPage(update.getGeometry());
        applyRules(update.getRules());


    }

    private void scheduleDownload(DownloadSource source) {
        if (context == null) {
            return;
        }

        rulesController.scheduleDownload(source);
    }



    /**
     * Rules reach GeoZoneEngine first; then the one-time started broadcast, a distance recomputed
     * against the new rules, the location job when beacons exist, a beacon report at the anchor
     * and a refresh follow, with stopped checked between slow steps.
     */
    private void applyRules(Set<Rule> rules) {
        GeoZoneEngine geoZoneEngine = GeoZoneEngine.getInstance(context);
        geoZoneEngine.setRules(rules);


        if (stopped) {
            return;
        }

        if (startedBroadcastPending) {
            startedBroadcastPending = false;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("bluedot_point_service_started_successful"));
        }


        if (currentLocation != null) {
            currentDistance = calculateDistance(currentLocation);
        }

        if (stopped) {
            return;
        }

        if (geoZoneEngine.isHasBeacons()) {
            LocationJobService.getInstance(context).startLocationJob();
        }


        if (lastTriggeredLocation != null) {
            calculateDistanceToBeacons(lastTriggeredLocation);
        }

        geoZoneEngine.refreshLastLocation();
    }

    RulesController getRulesController() {
        return rulesController;
    }

    void setCurrentPage(Geometry page) {

        // Any geometry that is not a Circle, null included, clears the page and so disables page
        // reloads; the 0.7 in the log is the reload fraction.
        Circle circlePage = (page instanceof Circle) ? (Circle) page : null;

        String logString;
        if (circlePage == null) {
            currentPage = null;
            logString = "null";
        } else {
            currentPage = circlePage;
            logString = String.format("%.6f,%.6f,%.1f,%.1f", currentPage.getCenter().getLatitude(), currentPage.getCenter().getLongitude(), currentPage.getRadius(), 0.7);
        }
        SdkLogger.log("SDK_Current_Page, page=" + logString, context, true, true);
    }

    /**
     * Stops at the first circle that intersects the page.
     */
    private boolean overlapsCurrentPage(ArrayList<Circle> circles) {
        boolean overlaps = false;
        PlanarMetric pm = new PlanarMetric();
        for (Circle circle : circles) {
            overlaps = pm.intersects(circle, currentPage);
            if (overlaps) break;
        }
        return overlaps;

    }

    /**
     * Reads numbered latitude, longitude and radius entries 0 to 9 when the identifier entry
     * matches; an index with any missing or unparsable value is skipped, so valid 0 and 2 with
     * radius 1 missing yield two circles. Returns null, not an empty list, when nothing is valid.
     */
    private ArrayList<Circle> parseCircles(Map<String, String> dataMap) {

        ArrayList<Circle> circles  = null;
        boolean isFromBlueDot = dataMap.containsKey("identifier") && dataMap.get("identifier").equals("io.bluedot");
        if (isFromBlueDot) {
            for (int i = 0; i < 10; i++) {
                double latitude = 0d, longitude = 0d, radius = 0d;
                boolean valid = false;
                try {
                    latitude = Double.parseDouble(dataMap.get("meanLat" + i));
                    longitude = Double.parseDouble(dataMap.get("meanLon" + i));
                    radius = Double.parseDouble(dataMap.get("radius" + i));
                    valid = true;
                } catch (Exception ignored) {
                }
                if (valid) {
                    Circle circle = new Circle(latitude, longitude, radius);
                    if (circles == null) circles = new ArrayList<>();
                    circles.add(circle);

                }
            }

        }
        return circles;
    }

    private double getTriggerThreshold() {
        return ControlEngine.getInstance(context).getRemoteConfig().getTriggerThreshold();
    }
}
