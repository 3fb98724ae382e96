/*
 * Stand-in for the plot SDK's (com.calravik.retail.android) client API server, which cannot be
 * had here. It runs on 127.0.0.1, answers from its data file (default: the resource
 * /plot/notifications.json), records every request and the events in them, and answers in the
 * formats the SDK's own readers parse. Both endpoints are POSTs under {@link #baseUrl()} and need
 * the header "Authorization: Basic base64(":" + publicToken)" with the data file's publicToken
 * (otherwise 401 with the X-Plot-ErrorCode / X-Plot-ErrorMessage headers HttpClient reads):
 *
 *   POST {base}/storeEvents   JSON {deviceId?, events: [{localId, eventType, secondsAgo, extra}],
 *                             ...}; answered with JSON {"success": true} (ResponseUnmarshaller),
 *                             or 400 and {"success": false, errorMessage, errorCode}.
 *   POST {base}/storeEventsAndLoadNotifications
 *                             JSON body adding location {latitude, longitude}, accuracy,
 *                             capabilities, loadedTiles [{id, version}], updateConditions;
 *                             answered with the FlatBuffer GeohashResponse that
 *                             FlatBufferUnmarshaller / BufferDecoder / GeofenceStore read.
 *
 * The client keeps notifications by geohash tile: it sends the tiles it holds as loadedTiles and
 * the response replaces tiles. The server answers the 3 x 3 tiles (at the data file's
 * geohashPrecision) around the request's location, each tile holding the data file's
 * notifications whose position lies in it (a notification without a position goes with the tile
 * of the request's location). If the client already holds all of them at the data file's
 * tileVersion, the answer is "not modified"; if it holds no tiles, a full sync; otherwise a quick
 * update with only the tiles it lacks. The campaigns (tags) sent are those of the notifications
 * sent.
 *
 * FlatBuffer layout (field ids are vtable offsets, as in the SDK's readers):
 *   root:      4 geohashes [tile], 6 tags [campaign], 10 cooldown groups [{4 id, 6 seconds int}],
 *              12 full sync, 14 not modified, 16 notifications enabled (bool), 18 retry count
 *              (int), 20 headers [{4 name, 6 value}], 22 clear regions (bool)
 *   tile:      4 geohash, 6 version (long), 8 geofences [notification]
 *   notification: 4 campaign id (long), 6 geofence id, 8 region label, 10 radius (int),
 *              12 beacon major (int), 14 beacon minor (int), 16 centre struct {lat, lon} floats,
 *              18 beacon UUID, 20 opening hours {4..16 = Mon..Sun, int}, 22 custom fields
 *              [{4 key, 6 value}], 24 polygon [struct {lat, lon, match range} floats],
 *              28 trigger properties [{4 key, 6 value}]
 *   campaign:  4 id (long), 6 server id, 8 message, 10 data, 12 handler type (byte), 14 trigger
 *              on exit, 16 ignore app cooldown, 18 dwelling minutes (int), 20 experiment id,
 *              22 experiment message id (int), 24 start, 26 end (long, ms), 28 segmentation
 *              properties [{4 key, 6 value, 8 property type (byte), 10 operator (byte),
 *              12 interval (int), 14 occurrences (int)}], 30 timespans [{4 start, 6 end (long)}]
 * handlerType in the data file: a number, or "notification" (1), "geotrigger" (2), "appLink" (3),
 * "landingPage" (4), "contextual" (5), the codes NotificationStore reads.
 *
 * The SDK is pointed at it through the PLOT_BASE_URL setting (SettingsStore.getBaseUrl), set to
 * {@link #baseUrl()}.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import stubs.server.FlatBufferWriter.Node;
import stubs.server.FlatBufferWriter.Table;
import stubs.server.FlatBufferWriter.Vec;

public final class PlotServer extends StubServer {

    /** The path under which the endpoints sit, as in the SDK's default base URL. */
    public static final String BASE_PATH = "/v2/client";

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final Map<String, Object> data;
    private final String publicToken;
    private final int precision;
    private final long tileVersion;
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    /** Serves the default data file, the resource /plot/notifications.json. */
    public PlotServer() {
        this(resource("/plot/notifications.json"));
    }

    /** Serves the given data file contents. */
    public PlotServer(String dataJson) {
        data = Json.object(Json.parse(dataJson));
        publicToken = Json.string(data.get("publicToken"));
        precision = ((Number) data.get("geohashPrecision")).intValue();
        tileVersion = ((Number) data.get("tileVersion")).longValue();
    }

    @Override
    public PlotServer start(int port) {
        super.start(port);
        return this;
    }

    /** The value for the SDK's PLOT_BASE_URL setting. */
    public String baseUrl() {
        return url() + BASE_PATH;
    }

    public String publicToken() {
        return publicToken;
    }

    /** Every event received on either endpoint ({localId, eventType, secondsAgo, extra}). */
    public List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    @Override
    public void clearRequests() {
        super.clearRequests();
        events.clear();
    }

    @Override
    protected Reply handle(String method, String path, String query, Map<String, List<String>> headers,
                           String body) {
        boolean store = path.equals(BASE_PATH + "/storeEvents");
        boolean load = path.equals(BASE_PATH + "/storeEventsAndLoadNotifications");
        if (!store && !load) {
            return Reply.empty(404);
        }
        if (!method.equals("POST")) {
            return Reply.empty(405);
        }
        List<String> auth = headers.get("authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((":" + publicToken).getBytes(StandardCharsets.UTF_8));
        if (auth == null || !auth.contains(expected)) {
            return failure(401, "UNAUTHORIZED", "Unknown public token");
        }
        Map<String, Object> request;
        try {
            request = Json.object(Json.parse(body));
        } catch (IllegalArgumentException e) {
            request = null;
        }
        if (request == null || Json.array(request.get("events")) == null) {
            return failure(400, "BAD_REQUEST", "Body is not a JSON object with events");
        }
        for (Object event : Json.array(request.get("events"))) {
            events.add(Json.object(event));
        }
        if (store) {
            return Reply.json(200, Collections.singletonMap("success", true));
        }
        Map<String, Object> location = Json.object(request.get("location"));
        if (location == null || !(location.get("latitude") instanceof Number)
                || !(location.get("longitude") instanceof Number)) {
            return failure(400, "BAD_REQUEST", "Missing location");
        }
        double latitude = ((Number) location.get("latitude")).doubleValue();
        double longitude = ((Number) location.get("longitude")).doubleValue();

        Map<String, Long> loaded = new HashMap<>();
        List<Object> loadedTiles = Json.array(request.get("loadedTiles"));
        if (loadedTiles != null) {
            for (Object tile : loadedTiles) {
                Map<String, Object> t = Json.object(tile);
                if (t != null && t.get("id") != null && t.get("version") instanceof Number) {
                    loaded.put(String.valueOf(t.get("id")), ((Number) t.get("version")).longValue());
                }
            }
        }
        List<String> wanted = new ArrayList<>(tilesAround(latitude, longitude));
        List<String> missing = new ArrayList<>();
        for (String tile : wanted) {
            if (!Long.valueOf(tileVersion).equals(loaded.get(tile))) {
                missing.add(tile);
            }
        }
        byte[] response;
        if (missing.isEmpty()) {
            response = encode(Collections.emptyList(), latitude, longitude, false, true);
        } else if (loaded.isEmpty()) {
            response = encode(wanted, latitude, longitude, true, false);
        } else {
            response = encode(missing, latitude, longitude, false, false);
        }
        return new Reply(200, "application/octet-stream", response);
    }

    /**
     * The push payload ("plot_v2": base64 of the gzipped FlatBuffer) of a quick update with the
     * tiles around the given position, as GcmPushHandler decodes it.
     */
    public String pushPayload(double latitude, double longitude) {
        byte[] flatBuffer = encode(new ArrayList<>(tilesAround(latitude, longitude)), latitude, longitude, false, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(flatBuffer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private Reply failure(int status, String code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        body.put("errorMessage", message);
        body.put("errorCode", code);
        return Reply.json(status, body).header("X-Plot-ErrorCode", code).header("X-Plot-ErrorMessage", message);
    }

    /** The GeohashResponse FlatBuffer for the given tiles. */
    private byte[] encode(List<String> tiles, double latitude, double longitude, boolean fullSync,
                          boolean notModified) {
        String locationTile = geohash(latitude, longitude, precision);
        Map<String, List<Table>> geofencesByTile = new LinkedHashMap<>();
        for (String tile : tiles) {
            geofencesByTile.put(tile, new ArrayList<>());
        }
        Map<Long, Map<String, Object>> usedCampaigns = new LinkedHashMap<>();
        for (Object c : list(data.get("campaigns"))) {
            Map<String, Object> campaign = Json.object(c);
            long campaignId = ((Number) campaign.get("id")).longValue();
            for (Object n : list(campaign.get("notifications"))) {
                Map<String, Object> notification = Json.object(n);
                double[] position = position(notification);
                String tile = position == null ? locationTile : geohash(position[0], position[1], precision);
                List<Table> geofences = geofencesByTile.get(tile);
                if (geofences != null) {
                    geofences.add(notificationTable(campaignId, notification));
                    usedCampaigns.put(campaignId, campaign);
                }
            }
        }

        Table root = new Table();
        List<Table> tileTables = new ArrayList<>();
        for (Map.Entry<String, List<Table>> e : geofencesByTile.entrySet()) {
            tileTables.add(new Table()
                    .addString(4, e.getKey())
                    .addLong(6, tileVersion)
                    .addNode(8, Vec.of(e.getValue())));
        }
        root.addNode(4, Vec.of(tileTables));
        List<Table> tags = new ArrayList<>();
        for (Map<String, Object> campaign : usedCampaigns.values()) {
            tags.add(campaignTable(campaign));
        }
        root.addNode(6, Vec.of(tags));
        if (!notModified && data.get("cooldownGroups") != null) {
            List<Table> groups = new ArrayList<>();
            for (Object g : list(data.get("cooldownGroups"))) {
                Map<String, Object> group = Json.object(g);
                Table t = new Table().addString(4, Json.string(group.get("id")));
                if (group.get("seconds") != null) {
                    t.addInt(6, intOf(group.get("seconds")));
                }
                groups.add(t);
            }
            root.addNode(10, Vec.of(groups));
        }
        root.addBool(12, fullSync);
        root.addBool(14, notModified);
        if (data.get("notificationsEnabled") != null) {
            root.addBool(16, Boolean.TRUE.equals(data.get("notificationsEnabled")));
        }
        if (data.get("retryCount") != null) {
            root.addInt(18, intOf(data.get("retryCount")));
        }
        if (data.get("headers") != null) {
            root.addNode(20, pairs(data.get("headers")));
        }
        if (data.get("clearRegions") != null) {
            root.addBool(22, Boolean.TRUE.equals(data.get("clearRegions")));
        }
        return FlatBufferWriter.finish(root);
    }

    private static Table notificationTable(long campaignId, Map<String, Object> n) {
        Table t = new Table().addLong(4, campaignId);
        t.addString(6, Json.string(n.get("id")));
        // GeofenceStore binds the region label as a non-null string.
        t.addString(8, n.get("regionLabel") != null ? Json.string(n.get("regionLabel")) : "");
        if (n.get("radius") != null) {
            t.addInt(10, intOf(n.get("radius")));
        }
        if (n.get("major") != null) {
            t.addInt(12, intOf(n.get("major")));
        }
        if (n.get("minor") != null) {
            t.addInt(14, intOf(n.get("minor")));
        }
        if (n.get("latitude") != null && n.get("longitude") != null) {
            t.addStruct(16, FlatBufferWriter.floats(floatOf(n.get("latitude")), floatOf(n.get("longitude"))), 4);
        }
        t.addString(18, Json.string(n.get("beaconUuid")));
        if (n.get("openingHours") != null) {
            Table hours = new Table();
            List<Object> days = list(n.get("openingHours"));
            for (int i = 0; i < Math.min(7, days.size()); i++) {
                if (days.get(i) != null) {
                    hours.addInt(4 + 2 * i, (int) ((Number) days.get(i)).longValue());
                }
            }
            t.addNode(20, hours);
        }
        if (n.get("customFields") != null) {
            t.addNode(22, pairs(n.get("customFields")));
        }
        if (n.get("polygon") != null) {
            List<byte[]> points = new ArrayList<>();
            for (Object p : list(n.get("polygon"))) {
                List<Object> point = list(p);
                points.add(FlatBufferWriter.floats(floatOf(point.get(0)), floatOf(point.get(1)),
                        point.size() > 2 ? floatOf(point.get(2)) : 0f));
            }
            t.addNode(24, Vec.structs(points, 4));
        }
        if (n.get("triggerProperties") != null) {
            t.addNode(28, pairs(n.get("triggerProperties")));
        }
        return t;
    }

    private static Table campaignTable(Map<String, Object> c) {
        Table t = new Table().addLong(4, ((Number) c.get("id")).longValue());
        t.addString(6, Json.string(c.get("serverId")));
        t.addString(8, Json.string(c.get("message")));
        t.addString(10, Json.string(c.get("data")));
        if (c.get("handlerType") != null) {
            t.addByte(12, handlerType(c.get("handlerType")));
        }
        if (c.get("triggerOnExit") != null) {
            t.addBool(14, Boolean.TRUE.equals(c.get("triggerOnExit")));
        }
        if (c.get("ignoreAppCooldown") != null) {
            t.addBool(16, Boolean.TRUE.equals(c.get("ignoreAppCooldown")));
        }
        if (c.get("dwellingMinutes") != null) {
            t.addInt(18, intOf(c.get("dwellingMinutes")));
        }
        t.addString(20, Json.string(c.get("experimentId")));
        if (c.get("experimentMessageId") != null) {
            t.addInt(22, intOf(c.get("experimentMessageId")));
        }
        if (c.get("startTimestamp") != null) {
            t.addLong(24, ((Number) c.get("startTimestamp")).longValue());
        }
        if (c.get("endTimestamp") != null) {
            t.addLong(26, ((Number) c.get("endTimestamp")).longValue());
        }
        if (c.get("segmentationProperties") != null) {
            List<Table> properties = new ArrayList<>();
            for (Object o : list(c.get("segmentationProperties"))) {
                Map<String, Object> p = Json.object(o);
                Table pt = new Table().addString(4, Json.string(p.get("key")));
                pt.addString(6, p.get("value") == null ? null : String.valueOf(p.get("value")));
                if (p.get("propertyType") != null) {
                    pt.addByte(8, intOf(p.get("propertyType")));
                }
                if (p.get("operator") != null) {
                    pt.addByte(10, intOf(p.get("operator")));
                }
                if (p.get("interval") != null) {
                    pt.addInt(12, intOf(p.get("interval")));
                }
                if (p.get("occurrences") != null) {
                    pt.addInt(14, intOf(p.get("occurrences")));
                }
                properties.add(pt);
            }
            t.addNode(28, Vec.of(properties));
        }
        if (c.get("timespans") != null) {
            List<Table> spans = new ArrayList<>();
            for (Object o : list(c.get("timespans"))) {
                Map<String, Object> s = Json.object(o);
                Table st = new Table();
                if (s.get("start") != null) {
                    st.addLong(4, ((Number) s.get("start")).longValue());
                }
                if (s.get("end") != null) {
                    st.addLong(6, ((Number) s.get("end")).longValue());
                }
                spans.add(st);
            }
            t.addNode(30, Vec.of(spans));
        }
        return t;
    }

    private static int handlerType(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        switch (String.valueOf(value)) {
            case "notification": return 1;
            case "geotrigger": return 2;
            case "appLink": return 3;
            case "landingPage": return 4;
            case "contextual": return 5;
            default: throw new IllegalArgumentException("unknown handlerType " + value);
        }
    }

    /** A vector of {4 key, 6 value} tables from a JSON object. */
    private static Vec pairs(Object value) {
        List<Node> tables = new ArrayList<>();
        for (Map.Entry<String, Object> e : Json.object(value).entrySet()) {
            tables.add(new Table().addString(4, e.getKey()).addString(6, String.valueOf(e.getValue())));
        }
        return Vec.of(tables);
    }

    /** The notification's position: its centre, else the mean of its polygon points, else null. */
    private static double[] position(Map<String, Object> n) {
        if (n.get("latitude") != null && n.get("longitude") != null) {
            return new double[] {((Number) n.get("latitude")).doubleValue(), ((Number) n.get("longitude")).doubleValue()};
        }
        List<Object> polygon = Json.array(n.get("polygon"));
        if (polygon == null || polygon.isEmpty()) {
            return null;
        }
        double lat = 0;
        double lon = 0;
        for (Object p : polygon) {
            lat += ((Number) list(p).get(0)).doubleValue();
            lon += ((Number) list(p).get(1)).doubleValue();
        }
        return new double[] {lat / polygon.size(), lon / polygon.size()};
    }

    /** The tile of the position and its eight neighbours. */
    private Set<String> tilesAround(double latitude, double longitude) {
        int bits = 5 * precision;
        double cellLat = 180.0 / (1L << (bits / 2));
        double cellLon = 360.0 / (1L << ((bits + 1) / 2));
        Set<String> tiles = new LinkedHashSet<>();
        tiles.add(geohash(latitude, longitude, precision));
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                double lat = Math.max(-89.999999, Math.min(89.999999, latitude + i * cellLat));
                double lon = longitude + j * cellLon;
                lon = lon >= 180 ? lon - 360 : lon < -180 ? lon + 360 : lon;
                tiles.add(geohash(lat, lon, precision));
            }
        }
        return tiles;
    }

    /** Standard base-32 geohash. */
    static String geohash(double latitude, double longitude, int precision) {
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < precision) {
            double[] range = even ? lon : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    private static List<Object> list(Object value) {
        List<Object> list = Json.array(value);
        return list != null ? list : Collections.emptyList();
    }

    private static int intOf(Object value) {
        return ((Number) value).intValue();
    }

    private static float floatOf(Object value) {
        return ((Number) value).floatValue();
    }

    /** Arguments: [port, default 0 = free port] [data file, default the bundled one]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PlotServer server = args.length > 1
                ? new PlotServer(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8))
                : new PlotServer();
        server.start(port);
        PrintStream out = System.out;
        server.echoTo(out);
        out.println("Plot stand-in server: " + server.url());
        out.println("PLOT_BASE_URL: " + server.baseUrl());
        out.println("Public token: " + server.publicToken());
        Thread.currentThread().join();
    }
}
