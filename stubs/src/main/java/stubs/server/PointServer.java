/*
 * Stand-in for the point SDK's (au.com.melmeren) server, which cannot be had here. It runs on
 * 127.0.0.1, answers from its data file (default: the resource /point/projects.json), records
 * every request, and answers in the formats the SDK's own readers parse:
 *
 *   GET  /globalconfig?projectId=ID   GlobalConfigApi: JSON GlobalConfigResponse {pointApiUrl,
 *                                     notificationUrl, sdkConfigUrl}, all pointing back at this
 *                                     server; 404 for a project id not in the data file.
 *   GET  /remoteconfig/{projectId}    RemoteConfigApi: the project's "remoteConfig" object
 *                                     (RemoteConfigJsonAdapter keys); 404 for an unknown project.
 *   POST /point                       the point API URL (SdkPreferences.getPointUrl), used by
 *                                     RuleDownloadWorker and DataLogWorker. The body is the
 *                                     JsonModelReader request ({"c", "d": {"k", "v"}}):
 *                                     - a RulesRequest gets a RulesResponse built from the
 *                                       project's "ruleSet" (credentials apiKey = project id;
 *                                       404 when unknown), in the shape parseRulesResponse reads;
 *                                     - a DataLogRequest (crash log) is recorded, 200.
 *   POST /notifications/lifecycle     ApiClient posts: recorded, 200 with no body.
 *   POST /notifications/trigger
 *   POST /notifications/tempo         as above, but 404 when an event's destinationId is not in
 *                                     the project's "tempoDestinations" (TempoTracker then stops
 *                                     with INVALID_DESTINATION_ID).
 *
 * Data file: {"projects": [{"projectId", "remoteConfig": {...}, "tempoDestinations": [...],
 * "ruleSet": {...}}]}. The rule set is written as the model objects of the rules response, each
 * object with its wire class name under "c" and its fields under their wire keys (the keys that
 * JsonModelReader reads); the server turns every such object into {"c", "d": {"k": [...],
 * "v": [...]}}, every list into {"d": [...]} and every map without "c" into {"d": {"k", "v"}}.
 *
 * The SDK is pointed at it through the global config URL: ServiceManager.initialize(projectId,
 * server.globalConfigUrl(), listener).
 */
package stubs.server;

import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PointServer extends StubServer {

    private final Map<String, Map<String, Object>> projects = new LinkedHashMap<>();

    /** Serves the default data file, the resource /point/projects.json. */
    public PointServer() {
        this(resource("/point/projects.json"));
    }

    /** Serves the given data file contents. */
    public PointServer(String dataJson) {
        Map<String, Object> data = Json.object(Json.parse(dataJson));
        for (Object project : Json.array(data.get("projects"))) {
            Map<String, Object> p = Json.object(project);
            projects.put(Json.string(p.get("projectId")), p);
        }
    }

    @Override
    public PointServer start(int port) {
        super.start(port);
        return this;
    }

    /** The URL to pass to ServiceManager.initialize as the global config URL. */
    public String globalConfigUrl() {
        return url() + "/";
    }

    @Override
    protected Reply handle(String method, String path, String query, Map<String, List<String>> headers,
                           String body) {
        if (path.endsWith("/globalconfig")) {
            if (!method.equals("GET")) {
                return Reply.empty(405);
            }
            String projectId = queryParameter(query, "projectId");
            if (projectId == null || !projects.containsKey(projectId)) {
                return Reply.empty(404);
            }
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("pointApiUrl", url() + "/point");
            config.put("notificationUrl", url() + "/");
            config.put("sdkConfigUrl", url() + "/");
            return Reply.json(200, config);
        }
        int remote = path.indexOf("/remoteconfig/");
        if (remote >= 0) {
            if (!method.equals("GET")) {
                return Reply.empty(405);
            }
            Map<String, Object> project = projects.get(path.substring(remote + "/remoteconfig/".length()));
            if (project == null || project.get("remoteConfig") == null) {
                return Reply.empty(404);
            }
            return Reply.json(200, project.get("remoteConfig"));
        }
        if (path.equals("/point")) {
            if (!method.equals("POST")) {
                return Reply.empty(405);
            }
            return pointRequest(body);
        }
        if (path.endsWith("/notifications/lifecycle") || path.endsWith("/notifications/trigger")) {
            if (!method.equals("POST")) {
                return Reply.empty(405);
            }
            return Json.object(parseOrNull(body)) == null ? Reply.empty(400) : Reply.empty(200);
        }
        if (path.endsWith("/notifications/tempo")) {
            if (!method.equals("POST")) {
                return Reply.empty(405);
            }
            return tempo(body);
        }
        return Reply.empty(404);
    }

    private Reply pointRequest(String body) {
        Map<String, Object> request = Json.object(parseOrNull(body));
        String className = request == null ? null : Json.string(request.get("c"));
        if (className == null) {
            return Reply.empty(400);
        }
        Map<String, Object> fields = fields(request);
        if (className.endsWith(".DataLogRequest")) {
            return Reply.empty(200);
        }
        if (!className.endsWith(".RulesRequest")) {
            return Reply.empty(400);
        }
        Map<String, Object> credentials = Json.object(fields.get("credentials"));
        String apiKey = credentials == null ? null : Json.string(fields(credentials).get("apiKey"));
        Map<String, Object> project = apiKey == null ? null : projects.get(apiKey);
        if (project == null || project.get("ruleSet") == null) {
            return Reply.empty(404);
        }
        List<Object> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        keys.add("rulesSet");
        values.add(encode(project.get("ruleSet")));
        // The response carries the version the request was made for.
        if (fields.get("version") != null) {
            keys.add("version");
            values.add(fields.get("version"));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("c", "au.com.melmeren.web.api.model.rules.RulesResponse");
        response.put("d", keyValues(keys, values));
        return Reply.json(200, response);
    }

    private Reply tempo(String body) {
        Map<String, Object> notification = Json.object(parseOrNull(body));
        if (notification == null) {
            return Reply.empty(400);
        }
        Map<String, Object> project = projects.get(Json.string(notification.get("projectId")));
        List<Object> destinations = project == null ? null : Json.array(project.get("tempoDestinations"));
        List<Object> events = Json.array(notification.get("triggerEvents"));
        if (events != null) {
            for (Object event : events) {
                Object destinationId = Json.object(event) == null ? null : Json.object(event).get("destinationId");
                if (destinationId != null && (destinations == null || !destinations.contains(destinationId))) {
                    return Reply.empty(404);
                }
            }
        }
        return Reply.empty(200);
    }

    /**
     * Turns the data file's form into the wire form: an object with "c" becomes {"c", "d": {"k",
     * "v"}} (an "r" reference id is kept beside "c"), a list becomes {"d": [...]}, and a map
     * without "c" becomes {"d": {"k", "v"}}.
     */
    static Object encode(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = Json.object(value);
            List<Object> keys = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getKey().equals("c") || entry.getKey().equals("r")) {
                    continue;
                }
                keys.add(entry.getKey());
                values.add(encode(entry.getValue()));
            }
            Map<String, Object> wire = new LinkedHashMap<>();
            if (map.containsKey("c")) {
                wire.put("c", map.get("c"));
            }
            if (map.containsKey("r")) {
                wire.put("r", map.get("r"));
            }
            wire.put("d", keyValues(keys, values));
            return wire;
        }
        if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object item : Json.array(value)) {
                items.add(encode(item));
            }
            Map<String, Object> wire = new LinkedHashMap<>();
            wire.put("d", items);
            return wire;
        }
        return value;
    }

    private static Map<String, Object> keyValues(List<Object> keys, List<Object> values) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("k", keys);
        d.put("v", values);
        return d;
    }

    /** The fields of a wire object {"d": {"k": [...], "v": [...]}} by key. */
    private static Map<String, Object> fields(Map<String, Object> wire) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> d = Json.object(wire.get("d"));
        List<Object> keys = d == null ? null : Json.array(d.get("k"));
        List<Object> values = d == null ? null : Json.array(d.get("v"));
        if (keys != null && values != null) {
            for (int i = 0; i < Math.min(keys.size(), values.size()); i++) {
                result.put(String.valueOf(keys.get(i)), values.get(i));
            }
        }
        return result;
    }

    private static Object parseOrNull(String body) {
        try {
            return Json.parse(body);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String queryParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Arguments: [port, default 0 = free port] [data file, default the bundled one]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PointServer server = args.length > 1
                ? new PointServer(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8))
                : new PointServer();
        server.start(port);
        PrintStream out = System.out;
        server.echoTo(out);
        out.println("Point stand-in server: " + server.url());
        out.println("Global config URL: " + server.globalConfigUrl());
        out.println("Project ids: " + server.projects.keySet());
        Thread.currentThread().join();
    }
}
