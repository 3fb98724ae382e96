/*
 * Part of the stand-ins for the two SDKs' servers (see PointServer and PlotServer), which cannot
 * be had here. One request as a stand-in server received it.
 */
package stubs.server;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class RecordedRequest {
    public final String method;
    /** Path without the query, e.g. "/notifications/lifecycle". */
    public final String path;
    /** Raw query string, or null. */
    public final String query;
    /** Header names in lower case. */
    public final Map<String, List<String>> headers;
    /** Body as UTF-8 text ("" when there is none). */
    public final String body;
    /** Status code the server answered. */
    public final int status;

    RecordedRequest(String method, String path, String query, Map<String, List<String>> headers,
                    String body, int status) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body;
        this.status = status;
    }

    /** First value of a header (name in any case), or null. */
    public String header(String name) {
        List<String> values = headers.get(name.toLowerCase());
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The body parsed as JSON (Map, List, ...). */
    public Object json() {
        return Json.parse(body);
    }

    @Override
    public String toString() {
        return method + " " + path + (query != null ? "?" + query : "") + " -> " + status
                + (body.isEmpty() ? "" : "\n  " + body);
    }
}
