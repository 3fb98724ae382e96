/*
 * Tests the rules engine's parsing and filter evaluation without running the engine itself. A
 * package-private JSON reader is built and called through reflection on a rules response assembled
 * here in its wire form, and the resulting RuleSet is checked field by field. The test then stands
 * in for the engine: locate works out which fences a geometry hits, and register wires each
 * criterion filter to providers that read this test's own fields. Each test therefore sets
 * hitFences, now, speed or bearing and then calls evaluate. Further tests cover composite
 * operators, crossing filters, request serialisation against a stub server, and planar geometry
 * near edges.
 */
package au.com.melmeren.ruleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import au.com.melmeren.application.model.action.ApplicationNotificationAction;
import au.com.melmeren.application.model.action.MessageAction;
import au.com.melmeren.application.model.action.URLAction;
import au.com.melmeren.application.model.action.ZoneCheckInOutAction;
import au.com.melmeren.application.model.filter.impl.BeaconFilter;
import au.com.melmeren.application.model.filter.impl.FenceFilter;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.process.geo.collection.GeometryCollection;
import au.com.melmeren.process.geo.metrics.PlanarMetric;
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter;
import au.com.melmeren.ruleEngine.model.filter.CriterionProvider;
import au.com.melmeren.ruleEngine.model.filter.RuleFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.AbstractCrossingFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.FilterGroup;
import au.com.melmeren.ruleEngine.model.filter.impl.SequenceFilter;
import au.com.melmeren.ruleEngine.model.rule.Rule;
import au.com.melmeren.ruleEngine.model.rule.RuleSet;
import au.com.melmeren.semaphore.model.request.BaseRequest;
import au.com.melmeren.util.Version;
import au.com.melmeren.web.api.model.authentication.credentials.Credentials;
import au.com.melmeren.web.api.model.rules.RuleDetails;
import au.com.melmeren.web.api.model.rules.RulesRequest;
import au.com.melmeren.web.api.model.rules.RulesResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.PointServer;

@RunWith(RobolectricTestRunner.class)
public class RuleEngineTest {
    /**
     * Class-name prefixes for the "c" field of the wire form that obj writes.
     */
    private static final String GEO = "au.com.melmeren.model.geo.";
    private static final String APP = "au.com.melmeren.application.model.";
    private static final String IMPL = "au.com.melmeren.ruleEngine.model.filter.impl.";
    private static final String RANGE = "au.com.melmeren.schedule.model.range.";

    // Inside the circle, the polygon, the bounding box, and a path across the line, and far away.
    private static final Point IN_CIRCLE = new Point(-37.8185, 144.9672);
    /**
     * Inside the car park, which spans latitude -37.8190 to -37.8200 and longitude 144.9660 to
     * 144.9675. It is about 133 m south of the entrance centre, so outside its 100 m circle, and
     * it hits only that one fence.
     */
    private static final Point IN_POLYGON = new Point(-37.8195, 144.9667);
    /**
     * Inside the dock box, which spans latitude -37.8110 to -37.8100 and longitude 144.9680 to
     * 144.9700. It is about 55 m from the north and south edges.
     */
    private static final Point IN_BOX = new Point(-37.8105, 144.9690);
    /**
     * A north-south path at longitude 144.9620 from -37.8045 to -37.8055. It crosses the footpath,
     * which runs along latitude -37.8050 from 144.9600 to 144.9650.
     */
    private static final LineString ACROSS_LINE = new LineString(new Point(-37.8045, 144.9620), new Point(-37.8055, 144.9620));
    private static final Point AWAY = new Point(-37.8300, 144.9500);

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Typed as Object because the reader's class is reached only through reflection; a new one is
     * built for each test.
     */
    private Object reader;
    /**
     * Parsed afresh before every test, so the state a filter builds up, such as sequence progress,
     * does not carry between tests.
     */
    private RuleSet ruleSet;

    // What the engine hands the filters: the fences hit, the time, speed and bearing of the fix.
    private Set<Fence> hitFences = Collections.emptySet();
    private Date now = new Date();
    /**
     * Both start at 0 in each test. A bearing of 0 lies in the 350-to-10 arc, while a speed of 0
     * is below the walking minimum of 1.
     */
    private double speed;
    private double bearing;

    @Before
    public void parseRules() throws Exception {
        // The reader is looked up by name and its no-argument constructor is opened, since neither
        // is visible from this package.
        Constructor<?> constructor = Class.forName("au.com.melmeren.point.net.engine.JsonModelReader").getDeclaredConstructor();
        constructor.setAccessible(true);
        reader = constructor.newInstance();
        RulesResponse response = (RulesResponse) call("parseRulesResponse", String.class, rulesResponse().toString());
        ruleSet = response.getRule();
        assertEquals(new Version(15, 4, 2), response.getVersion());
    }

    @Test
    public void rulesResponseBecomesRuleSetOfRules() throws Exception {
        // The reader's errors list stays empty when every class and field in the response was
        // understood.
        assertEquals(Collections.emptyList(), readerErrors());
        assertEquals(3, ruleSet.getRules().size());
        // The rule set's validDateRange has an interval of 3600, read back as a duration in
        // seconds.
        assertEquals(3600.0, ruleSet.getDateRange().getDurationSeconds(), 0);

        Rule store = rule("Harbour Store");
        FilterGroup fences = (FilterGroup) store.getFilter();
        assertEquals(4, fences.size());
        Circle circle = (Circle) fence("Entrance").getGeometry();
        assertEquals(new Point(-37.8183, 144.9671), circle.getCenter());
        assertEquals(100.0, circle.getRadius(), 0);
        assertEquals(Fence.Accuracy.High, fence("Entrance").getAccuracy());
        assertEquals(4, ((Polygon) fence("Car park").getGeometry()).getVertices().size());
        BoundingBox box = (BoundingBox) fence("Loading dock").getGeometry();
        // North comes from the northEast corner (-37.8100) and west from the southWest corner
        // (144.9680).
        assertEquals(-37.8100, box.getNorth(), 0);
        assertEquals(144.9680, box.getWest(), 0);
        assertEquals(Fence.Accuracy.Low, fence("Loading dock").getAccuracy());
        assertEquals(Arrays.asList(new Point(-37.8050, 144.9600), new Point(-37.8050, 144.9650)),
                ((LineString) fence("Footpath").getGeometry()).getVertices());

        assertEquals(4, store.getActions().size());
        // Actions keep the order of the response's actions list.
        ZoneCheckInOutAction zone = (ZoneCheckInOutAction) store.getActions().get(0);
        assertEquals("c3d4e5f6-a7b8-4c9d-8e0f-2a3b4c5d6e7f", zone.getZoneId());
        assertTrue(zone.isCheckOut());
        assertEquals(60.0, zone.getSuppressionSeconds(), 0);
        assertEquals("Welcome", ((MessageAction) store.getActions().get(1)).getTitle());
        assertEquals("https://example.com/offer", ((URLAction) store.getActions().get(2)).getUrl());
        Map<String, String> customData = new HashMap<>();
        customData.put("storeNumber", "42");
        customData.put("region", "harbour");
        // customData arrives as parallel key and value arrays and comes out as a plain map.
        assertEquals(customData, ((ApplicationNotificationAction) store.getActions().get(3)).getCustomData());

        BeaconFilter beaconFilter = (BeaconFilter) find(rule("Lobby").getFilter(), "Lobby beacon");
        Beacon beacon = beaconFilter.getBeacon();
        // Proximity code 2 in the response reads back as Near.
        assertEquals(Proximity.Near, beaconFilter.getProximity());
        assertEquals("b9407f30-f5f8-466e-aff9-25556b57fe6d", beacon.getID());
        assertEquals("C4:7C:8D:6A:12:34", beacon.getMacAddress());
        // The expected radius of 12 equals the beacon's range of 10 plus its location accuracy of
        // 2 in the response.
        assertEquals(new Circle(new Point(-37.8186, 144.9670), 12.0), beacon.getGeometry());

        // The sequence refers back to the fences by id, so it shares their objects.
        SequenceFilter walk = (SequenceFilter) rule("Walk-through").getFilter();
        // timeOutSeconds 600 and percentage 100 in the response read back as the window and
        // threshold.
        assertEquals(600, walk.getWindowSeconds());
        assertEquals(100.0, walk.getThresholdPercent(), 0);
        // assertSame checks identity, not equality: the reference was resolved to the very Fence
        // parsed in the store rule.
        assertSame(fence("Entrance"), ((FenceFilter) walk.getFilters().iterator().next()).getFence());
    }

    @Test
    public void fenceFilterMatchesInsideFenceAndNotOutside() {
        // Looking the rule up through rule() also wires its filters to this test's providers.
        RuleFilter store = rule("Harbour Store").getFilter();
        // Each geometry hits exactly one fence. The 5 m circle around IN_BOX fits well inside the
        // dock box, which is about 55 m from its nearest edge.
        for (Geometry inside : Arrays.asList(IN_CIRCLE, IN_POLYGON, ACROSS_LINE, new Circle(IN_BOX, 5))) {
            locate(inside);
            assertEquals("hit fences at " + inside, 1, hitFences.size());
            assertTrue("inside " + inside, store.evaluate(context));
        }
        locate(AWAY);
        assertFalse(store.evaluate(context));
        // The loading dock is a low-accuracy fence: it counts only when it holds the whole
        // accuracy circle.
        locate(new Circle(IN_BOX, 200));
        assertFalse(store.evaluate(context));
    }

    @Test
    public void timeAndDateFiltersPassOnlyWithinTheirRanges() {
        // The Lobby group's children are tested one at a time, so the AND of the whole group plays
        // no part here.
        RuleFilter lobby = rule("Lobby").getFilter();
        RuleFilter timeOfDay = find(lobby, "Opening hours");
        RuleFilter calendarDays = find(lobby, "Festival days");
        RuleFilter dateRange = find(lobby, "Launch hour");

        // Opening hours start at 9:00 and run 8 h, so 17:00:00 still passes, while 17:00:01 and
        // 8:59:59 fail: both ends are inclusive.
        now = localTime(2024, 3, 2, 17, 0, 0);
        assertTrue(timeOfDay.evaluate(context));
        now = localTime(2024, 3, 2, 17, 0, 1);
        assertFalse(timeOfDay.evaluate(context));
        now = localTime(2024, 3, 2, 8, 59, 59);
        assertFalse(timeOfDay.evaluate(context));

        // The festival range starts on its calendar date and spans 3 days, so late on the third
        // day passes and the midnight that begins the fourth fails.
        now = localTime(2024, 3, 3, 23, 0, 0);
        assertTrue(calendarDays.evaluate(context));
        now = localTime(2024, 3, 4, 0, 0, 0);
        assertFalse(calendarDays.evaluate(context));

        // Launch hour starts at the same millisecond value as the rule set and lasts 3600 s.
        // Exactly one hour after the start passes and one millisecond later fails.
        now = new Date(1709337600000L + 3600_000L);
        assertTrue(dateRange.evaluate(context));
        now = new Date(1709337600000L + 3600_001L);
        assertFalse(dateRange.evaluate(context));
    }

    @Test
    public void speedAndBearingFiltersPassOnlyWithinTheirBounds() {
        RuleFilter lobby = rule("Lobby").getFilter();
        RuleFilter walking = find(lobby, "Walking pace");
        RuleFilter heading = find(lobby, "Heading north");

        // The walking pace runs from 1 to 6.2, so 2.5 passes while 6.5 and 0.5 fail.
        speed = 2.5;
        assertTrue(walking.evaluate(context));
        speed = 6.5;
        assertFalse(walking.evaluate(context));
        speed = 0.5;
        assertFalse(walking.evaluate(context));

        // The arc runs clockwise from 350 through north to 10 degrees.
        bearing = 5;
        assertTrue(heading.evaluate(context));
        bearing = 355;
        assertTrue(heading.evaluate(context));
        // 180 lies on the far side of the arc.
        bearing = 180;
        assertFalse(heading.evaluate(context));
    }

    @Test
    public void sequenceFilterPassesOnlyWhenFencesAreCrossedInOrder() {
        RuleFilter walk = rule("Walk-through").getFilter();
        // Same order as the fence references in the Walk-through sequence.
        Point[] entranceCarParkDock = {IN_CIRCLE, IN_POLYGON, IN_BOX};
        long start = localTime(2024, 3, 2, 12, 0, 0).getTime();
        // Outside every fence the sequence does not pass.
        locate(AWAY);
        assertFalse(walk.evaluate(context));

        for (int i = 0; i < 3; i++) {
            locate(entranceCarParkDock[i]);
            // Steps are a minute apart, well inside the 600 s window. With a 100 percent
            // threshold, only the third fence (i == 2) completes the sequence.
            now = new Date(start + i * 60_000L);
            assertEquals("after fence " + i, i == 2, walk.evaluate(context));
        }

        // Out of order: the dock, then the entrance breaks the sequence and starts it anew.
        locate(IN_BOX);
        // 300 s after the start, so the earlier steps are still within the window when the dock
        // comes out of order.
        now = new Date(start + 300_000L);
        assertFalse(walk.evaluate(context));
        locate(IN_CIRCLE);
        now = new Date(start + 360_000L);
        assertFalse(walk.evaluate(context));
        // Entrance then car park covers only two of three fences after the restart, so the
        // sequence fails even though the order is right.
        locate(IN_POLYGON);
        now = new Date(start + 420_000L);
        assertFalse(walk.evaluate(context));
    }

    @Test
    public void filterGroupCombinesChildrenByItsOperator() throws Exception {
        // Children: the walking-pace speed filter (passes at 3) and a bearing filter (fails at 3).
        speed = 3;
        bearing = 180;
        // One child passes and one fails: AND false, OR true, XOR true, NAND true, NOR false. The
        // operator code is the array index, so the parser reads codes 0 to 4 in that order.
        boolean[] mixed = {false, true, true, true, false};
        String[] operators = {"AND", "OR", "XOR", "NAND", "NOR"};
        for (int code = 0; code < 5; code++) {
            // A parsed filter has no providers, so each group is registered before it is
            // evaluated; the operator name doubles as its name.
            RuleFilter group = (RuleFilter) call("parseFilter", JSONObject.class, obj(IMPL + "CompositeFilter",
                    "name", operators[code], "operator", code, "filters", list(speedFilter(), bearingFilter())));
            register(group);
            assertEquals(operators[code], 2, ((FilterGroup) group).getFilters().size());
            assertEquals(operators[code], mixed[code], group.evaluate(context));
        }
        // Both children passing: only AND and OR pass.
        bearing = 0;
        // With both children passing, XOR, NAND and NOR all fail.
        boolean[] allPass = {true, true, false, false, false};
        for (int code = 0; code < 5; code++) {
            RuleFilter group = (RuleFilter) call("parseFilter", JSONObject.class, obj(IMPL + "CompositeFilter",
                    "operator", code, "filters", list(speedFilter(), bearingFilter())));
            register(group);
            assertEquals(operators[code], allPass[code], group.evaluate(context));
        }
    }

    @Test
    public void crossingFilterCountsEachChildOnce() throws Exception {
        // Only the speed child crosses; later fixes outside the walking pace must not count it twice.
        JSONObject json = obj(IMPL + "PercentageCrossedFilter", "id", UUID.randomUUID().toString(),
                "percentage", 100, "timeOutSeconds", 600, "filters", list(speedFilter(), bearingFilter()));
        RuleFilter crossing = (RuleFilter) call("parseFilter", JSONObject.class, json);
        register(crossing);
        speed = 3;
        bearing = 180;
        // Speed 3 passes and bearing 180 fails, so one child of two has crossed.
        assertFalse(crossing.evaluate(context));
        speed = 9;
        for (int fix = 1; fix <= 2; fix++) {
            // Each fix moves the clock on by 1 s while speed 9 stays outside the pace.
            now = new Date(now.getTime() + 1000);
            assertFalse("fix " + fix, crossing.evaluate(context));
        }
        // A new instance, as after a restart, does not count the stored crossing once the window has passed.
        RuleFilter restarted = (RuleFilter) call("parseFilter", JSONObject.class, json);
        register(restarted);
        bearing = 0;
        // The clock is now 602 s past the speed crossing. Only the bearing child passes now, so
        // counting the stale speed crossing would wrongly reach 100 percent.
        now = new Date(now.getTime() + 600_000);
        assertFalse(restarted.evaluate(context));
    }

    @Test
    public void requestToJsonWritesTheRulesRequestTheServerAnswers() throws Exception {
        String projectId = "3f9d2c1e-7a4b-4e8d-9c61-2b5f0a7d4e13";
        RulesRequest request = new RulesRequest();
        Credentials credentials = new Credentials();
        credentials.setApiKey(projectId);
        credentials.setPlatform("Android");
        request.setCredentials(credentials);
        request.setVersion(new Version(15, 4, 2));
        RuleDetails details = new RuleDetails();
        details.setId("install-1");
        details.setType("fused");
        details.setDistance(36f);
        request.setRuleDetails(details);
        request.setDevice(new Point(-37.8183, 144.9671));
        request.setMaxFences(50);

        // The wire form names the class under "c", puts a Profile of Mobile under "o", and lists
        // the fields under "d".
        JSONObject json = (JSONObject) call("requestToJson", BaseRequest.class, request);
        assertEquals("au.com.melmeren.web.api.model.rules.RulesRequest", json.getString("c"));
        assertEquals("Mobile", json.getJSONObject("o").getString("Profile"));
        Map<String, Object> fields = fields(json);
        // Wire names differ from the setters: maxFences becomes maxNumberOfFencesToReturn, device
        // becomes currentDevicePosition, platform becomes platformName, and the rule details
        // become clientData with installationRef and locationMethod.
        assertEquals(50, fields.get("maxNumberOfFencesToReturn"));
        assertEquals(-37.8183, fields(fields.get("currentDevicePosition")).get("latitude"));
        assertEquals(projectId, fields(fields.get("credentials")).get("apiKey"));
        assertEquals("Android", fields(fields.get("credentials")).get("platformName"));
        assertEquals(2, fields(fields.get("version")).get("revision"));
        assertEquals("install-1", fields(fields.get("clientData")).get("installationRef"));
        assertEquals("fused", fields(fields.get("clientData")).get("locationMethod"));

        // A separate stub server for this test; the finally block stops it even when an assertion
        // fails.
        PointServer server = new PointServer();
        server.start(0);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/point").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, connection.getResponseCode());
            String body;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The "\A" delimiter makes the Scanner return the whole body as one token.
                body = scanner.useDelimiter("\\A").next();
            }
            RulesResponse response = (RulesResponse) call("parseRulesResponse", String.class, body);
            boolean served = false;
            // Passes if any rule in the served response is named Harbour Store.
            for (Rule rule : response.getRule().getRules()) served |= "Harbour Store".equals(rule.getName());
            assertTrue(served);
            assertEquals(new Version(15, 4, 2), response.getVersion());
        } finally {
            server.stop();
        }
    }

    @Test
    public void polygonAndLineGeometryNearEdges() {
        PlanarMetric metric = new PlanarMetric();
        // An L-shaped polygon: its notch (north-east) lies inside the bounding box but outside.
        Polygon ell = new Polygon(-37.800, 144.960, -37.800, 144.965, -37.805, 144.965,
                -37.805, 144.970, -37.810, 144.970, -37.810, 144.960);
        Point corner = new Point(-37.805, 144.965);
        // The first offset is metres east and the second metres north. 3 m east and 3 m north
        // falls in the notch; moving west and south, or east and south, stays in the body.
        assertFalse(metric.contains(ell, corner.getPointAtMetersOffset(3, 3)));
        assertTrue(metric.contains(ell, corner.getPointAtMetersOffset(-3, -3)));
        assertTrue(metric.contains(ell, corner.getPointAtMetersOffset(3, -3)));
        // Level with a vertex: the ray passes through it and must count once.
        assertTrue(metric.contains(ell, new Point(-37.805, 144.962)));
        assertFalse(metric.contains(ell, new Point(-37.805, 144.955)));
        // One metre either side of the west edge.
        Point westEdge = new Point(-37.807, 144.960);
        assertTrue(metric.contains(ell, westEdge.getPointAtMetersOffset(1, 0)));
        assertFalse(metric.contains(ell, westEdge.getPointAtMetersOffset(-1, 0)));

        // A circle of 100 m, east (scaled by latitude) and north of its centre.
        Point centre = new Point(-37.8183, 144.9671);
        Circle circle = new Circle(centre, 100);
        // 99 m lies inside the 100 m radius and 101 m lies outside, both east and south.
        assertTrue(metric.contains(circle, centre.getPointAtMetersOffset(99, 0)));
        assertFalse(metric.contains(circle, centre.getPointAtMetersOffset(101, 0)));
        assertTrue(metric.intersects(circle, centre.getPointAtMetersOffset(0, -99)));
        assertFalse(metric.intersects(circle, centre.getPointAtMetersOffset(0, -101)));

        // A line 500 m long running east: distance is measured to the segment, not its ends.
        Point west = new Point(-37.8, 144.96);
        LineString line = new LineString(west, west.getPointAtMetersOffset(500, 0));
        // 250 m along and 20 m north gives 20 m to the segment. 530 m along and 40 m north lies 30
        // m past the east end, so the distance is to that end: the square root of 30 squared plus
        // 40 squared, which is 50 m.
        assertEquals(20.0, metric.distance(west.getPointAtMetersOffset(250, 20), line), 0.1);
        assertEquals(50.0, metric.distance(west.getPointAtMetersOffset(530, 40), line), 0.1);
        // A 20 m vertical segment at 100 m along crosses the line, while a segment 10 m north
        // running parallel to it does not.
        assertTrue(metric.intersects(line, new LineString(west.getPointAtMetersOffset(100, 10), west.getPointAtMetersOffset(100, -10))));
        assertFalse(metric.intersects(line, new LineString(west.getPointAtMetersOffset(100, 10), west.getPointAtMetersOffset(400, 10))));
        // A line holds no area, so a point 20 m off it is not contained.
        assertFalse(metric.contains(line, west.getPointAtMetersOffset(250, 20)));

        // A bent line keeps its middle vertex through a parcel.
        line.setVertices(Arrays.asList(west, centre, corner));
        Parcel parcel = Parcel.obtain();
        line.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before it is read back.
        parcel.setDataPosition(0);
        assertEquals(line.getVertices(), LineString.CREATOR.createFromParcel(parcel).getVertices());
        parcel.recycle();
    }

    // --- the engine's part: providers and hit fences ---

    /**
     * Finds the fences hit at the given place as the engine does: high-accuracy fences by
     * intersection, low-accuracy fences only when they hold the whole geometry.
     */
    private void locate(Geometry at) {
        // High- and low-accuracy fences go into separate collections because they are tested
        // differently.
        GeometryCollection<Geometry> high = new GeometryCollection<>(new PlanarMetric());
        GeometryCollection<Geometry> low = new GeometryCollection<>(new PlanarMetric());
        // Keyed by geometry, so a hit geometry can be turned back into its fence.
        Map<Geometry, Fence> fences = new HashMap<>();
        for (RuleFilter filter : ((FilterGroup) rule("Harbour Store").getFilter()).getFilters()) {
            Fence fence = ((FenceFilter) filter).getFence();
            fences.put(fence.getGeometry(), fence);
            (fence.getAccuracy() == Fence.Accuracy.Low ? low : high).add(fence.getGeometry());
        }
        // Keeps the order in which fences are hit and holds each fence once.
        Set<Fence> hit = new LinkedHashSet<>();
        // The result of findIntersecting is checked for null before it is used.
        Collection<Geometry> intersecting = high.findIntersecting(at, null);
        if (intersecting != null) {
            for (Geometry geometry : intersecting) hit.add(fences.get(geometry));
        }
        for (Geometry geometry : low.findContaining(at)) hit.add(fences.get(geometry));
        // Replaces the set that fenceProvider hands to the fence filters.
        hitFences = hit;
    }

    /**
     * Each provider reads its field when it is called, so changing a field affects the next
     * evaluate without registering again.
     */
    private final CriterionProvider<Set<Fence>> fenceProvider = () -> hitFences;
    private final CriterionProvider<Date> timeProvider = () -> now;
    private final CriterionProvider<Double> speedProvider = () -> speed;
    private final CriterionProvider<Double> bearingProvider = () -> bearing;

    /** Attaches the providers to every filter below the given one, as the engine's rules set-up does. */
    private void register(RuleFilter filter) {
        // A group has no provider of its own: only its children are registered, and then it
        // returns.
        if (filter instanceof FilterGroup) {
            for (RuleFilter child : ((FilterGroup) filter).getFilters()) register(child);
            return;
        }
        // Crossing filters register their children and then fall through, being registered as
        // criterion filters themselves.
        if (filter instanceof AbstractCrossingFilter) {
            for (RuleFilter child : ((AbstractCrossingFilter) filter).getFilters()) register(child);
        }
        CriterionFilter<?> criterionFilter = (CriterionFilter<?>) filter;
        String key = criterionFilter.getCriterionProviderKey();
        Map<String, CriterionProvider<?>> providers = new HashMap<>();
        providers.put("Fences", fenceProvider);
        providers.put("Time", timeProvider);
        providers.put("Speed", speedProvider);
        providers.put("Bearing", bearingProvider);
        // Beacon filters always see an empty set of beacons.
        providers.put("Beacons", () -> Collections.emptySet());
        criterionFilter.setCriterionProvider(key, providers.get(key));
    }

    /**
     * Registers providers on every lookup and throws AssertionError when no rule has the name.
     */
    private Rule rule(String name) {
        for (Rule rule : ruleSet.getRules()) {
            if (name.equals(rule.getName())) {
                register(rule.getFilter());
                return rule;
            }
        }
        throw new AssertionError("no rule " + name);
    }

    /**
     * Searches only through FilterGroup children and returns null when the name is not found.
     */
    private static RuleFilter find(RuleFilter filter, String name) {
        if (name.equals(filter.getName())) return filter;
        if (filter instanceof FilterGroup) {
            for (RuleFilter child : ((FilterGroup) filter).getFilters()) {
                RuleFilter found = find(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Fence fence(String filterName) {
        return ((FenceFilter) find(rule("Harbour Store").getFilter(), filterName)).getFence();
    }

    private static Date localTime(int year, int month, int day, int hour, int minute, int second) {
        // clear() zeroes every field, milliseconds included; the month is converted to Calendar's
        // 0-based months and the default time zone is used.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTime();
    }

    // --- the package-local reader ---

    private Object call(String method, Class<?> type, Object argument) throws Exception {
        // Looks up a declared one-argument method by name and parameter type; any exception it
        // throws comes back wrapped in InvocationTargetException.
        Method m = reader.getClass().getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(reader, argument);
    }

    @SuppressWarnings("unchecked")
    private List<String> readerErrors() throws Exception {
        // Problems the reader met while parsing, read through reflection.
        Field errors = reader.getClass().getDeclaredField("errors");
        errors.setAccessible(true);
        return (List<String>) errors.get(reader);
    }

    // --- the wire form: {"c": class, "d": {"k": [keys], "v": [values]}}, lists as {"d": [...]} ---

    private static JSONObject obj(String c, Object... keyValues) throws Exception {
        // Pairs up the alternating arguments. For example, obj("X", "a", 1) gives
        // {"c":"X","d":{"k":["a"],"v":[1]}}; an odd count of arguments fails with an index error.
        JSONArray keys = new JSONArray();
        JSONArray values = new JSONArray();
        for (int i = 0; i < keyValues.length; i += 2) {
            keys.put(keyValues[i]);
            values.put(keyValues[i + 1]);
        }
        return new JSONObject().put("c", c).put("d", new JSONObject().put("k", keys).put("v", values));
    }

    private static JSONObject list(Object... items) throws Exception {
        // A wire list has no class, only its items under "d".
        return new JSONObject().put("d", new JSONArray(Arrays.asList(items)));
    }

    private static JSONObject point(double latitude, double longitude) throws Exception {
        return obj(GEO + "Point", "latitude", latitude, "longitude", longitude);
    }

    /**
     * Reverses obj: it pairs "k" with "v" by index, and opt gives null for a missing value.
     */
    private static Map<String, Object> fields(Object wire) throws Exception {
        JSONObject d = ((JSONObject) wire).getJSONObject("d");
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < d.getJSONArray("k").length(); i++) {
            result.put(d.getJSONArray("k").getString(i), d.getJSONArray("v").opt(i));
        }
        return result;
    }

    private static JSONObject fenceFilter(String name, String fenceId, int accuracy, JSONObject geometry) throws Exception {
        JSONObject fence = obj(APP + "geo.Fence", "ID", UUID.randomUUID().toString(), "name", name,
                "accuracy", accuracy, "geometry", geometry).put("r", fenceId);
        return obj(APP + "filter.impl.FenceFilter", "id", UUID.randomUUID().toString(), "name", name, "fence", fence);
    }

    private static JSONObject speedFilter() throws Exception {
        // Passes speeds from 1 to 6.2.
        return obj(IMPL + "SpeedFilter", "id", UUID.randomUUID().toString(), "name", "Walking pace",
                "minimumSpeed", 1, "maximumSpeed", 6.2);
    }

    private static JSONObject bearingFilter() throws Exception {
        // An arc from 350 to 10 degrees that wraps through north.
        return obj(IMPL + "BearingFilter", "id", UUID.randomUUID().toString(), "name", "Heading north",
                "fromAngle", 350, "toAngle", 10);
    }

    private static JSONObject rulesResponse() throws Exception {
        // Operator 1 is OR in the test's operator table, so any one fence hit passes the store
        // rule. Accuracy code 1 reads back as High and 0 as Low.
        JSONObject storeFences = obj(IMPL + "CompositeFilter", "id", "group-1", "name", "Harbour Store fences", "operator", 1,
                "filters", list(
                        fenceFilter("Entrance", "fence-entrance", 1,
                                obj(GEO + "Circle", "center", point(-37.8183, 144.9671), "radius", 100.0)),
                        fenceFilter("Car park", "fence-car-park", 1, obj(GEO + "Polygon", "vertices", list(
                                point(-37.8190, 144.9660), point(-37.8190, 144.9675),
                                point(-37.8200, 144.9675), point(-37.8200, 144.9660)))),
                        fenceFilter("Loading dock", "fence-dock", 0, obj(GEO + "BoundingBox",
                                "northEast", point(-37.8100, 144.9700), "southWest", point(-37.8110, 144.9680))),
                        fenceFilter("Footpath", "fence-footpath", 1, obj(GEO + "LineString", "vertices", list(
                                point(-37.8050, 144.9600), point(-37.8050, 144.9650))))));
        // A plain map in wire form: parallel key and value arrays under "d", with no class name.
        JSONObject customData = new JSONObject().put("d", new JSONObject()
                .put("k", new JSONArray().put("storeNumber").put("region"))
                .put("v", new JSONArray().put("42").put("harbour")));
        JSONObject zoneAction = obj(APP + "action.ZoneCheckInOutAction", "checkOut", true, "notifyApplication", true,
                "suppressionSeconds", 60, "zoneId", "c3d4e5f6-a7b8-4c9d-8e0f-2a3b4c5d6e7f", "zoneName", "Harbour Store");
        JSONObject store = obj("au.com.melmeren.ruleEngine.model.rule.Rule", "name", "Harbour Store",
                "description", "Enter the store", "filter", storeFences, "actions", list(zoneAction,
                        obj(APP + "action.MessageAction", "ID", "m-1", "title", "Welcome", "message", "Hello"),
                        obj(APP + "action.URLAction", "ID", "u-1", "url", "https://example.com/offer"),
                        obj(APP + "action.ApplicationNotificationAction", "ID", "n-1", "customData", customData)));

        JSONObject beacon = obj(APP + "indoor.Beacon", "ID", "b9407f30-f5f8-466e-aff9-25556b57fe6d", "name", "Lobby",
                "proximityUuid", "b9407f30-f5f8-466e-aff9-25556b57fe6d", "major", 100, "minor", 7,
                "macAddress", "C4:7C:8D:6A:12:34", "type", 1, "range", 10,
                "location", obj(GEO + "Location", "point", point(-37.8186, 144.9670), "accuracy", 2.0));
        // Operator 0, which is AND in the test's operator table.
        JSONObject lobbyFilter = obj(IMPL + "CompositeFilter", "id", "group-2", "name", "Lobby conditions", "operator", 0,
                "filters", list(
                        obj(APP + "filter.impl.BeaconFilter", "id", "bf-1", "name", "Lobby beacon", "proximity", 2, "beacon", beacon),
                        obj(IMPL + "TimeOfDayRangeFilter", "id", "t-1", "name", "Opening hours", "timeOfDayRange",
                                obj(RANGE + "TimeOfDayRange", "interval", 8 * 3600.0, "start",
                                        obj("au.com.melmeren.schedule.model.value.TimeOfDay", "hour", 9, "minute", 0, "seconds", 0))),
                        obj(IMPL + "CalendarDateRangeFilter", "id", "t-2", "name", "Festival days", "calendarDateRange",
                                obj(RANGE + "CalendarDateRange", "interval", 3, "start",
                                        obj("au.com.melmeren.schedule.model.value.CalendarDate", "day", 1, "month", 3, "year", 2024))),
                        obj(IMPL + "DateRangeFilter", "id", "t-3", "name", "Launch hour", "dateRange",
                                obj(RANGE + "DateRange", "start", 1709337600000L, "interval", 3600.0)),
                        speedFilter(), bearingFilter()));
        JSONObject lobby = obj("au.com.melmeren.ruleEngine.model.rule.Rule", "name", "Lobby", "filter", lobbyFilter,
                "actions", list(obj(APP + "action.ZoneCheckInOutAction", "zoneId", "d1", "zoneName", "Lobby")));

        // The three fence filters carry only an "r" reference, which resolves to the fences
        // defined in the store rule.
        JSONObject walk = obj(IMPL + "SequenceFilter", "id", "seq-1", "name", "Walk-through", "percentage", 100,
                "timeOutSeconds", 600, "filters", list(
                        obj(APP + "filter.impl.FenceFilter", "id", "s-1", "fence", new JSONObject().put("r", "fence-entrance")),
                        obj(APP + "filter.impl.FenceFilter", "id", "s-2", "fence", new JSONObject().put("r", "fence-car-park")),
                        obj(APP + "filter.impl.FenceFilter", "id", "s-3", "fence", new JSONObject().put("r", "fence-dock"))));
        JSONObject walkRule = obj("au.com.melmeren.ruleEngine.model.rule.Rule", "name", "Walk-through", "filter", walk,
                "actions", list(obj(APP + "action.ZoneCheckInOutAction", "zoneId", "w1", "zoneName", "Walk")));

        // Its validDateRange starts at the same millisecond value as the Launch hour filter.
        JSONObject rules = obj("au.com.melmeren.ruleEngine.model.rule.RuleSet", "ID", "set-1",
                "validDateRange", obj(RANGE + "DateRange", "start", 1709337600000L, "interval", 3600),
                "rules", list(store, lobby, walkRule));
        // Version 15.4.2, checked after every parse.
        return obj("au.com.melmeren.web.api.model.rules.RulesResponse", "rulesSet", rules,
                "version", obj("au.com.melmeren.util.Version", "major", 15, "minor", 4, "revision", 2));
    }
}
