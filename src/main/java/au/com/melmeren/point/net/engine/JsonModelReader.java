/*
 * Converts between model objects and a JSON envelope of the form {"c": class name, "r": optional
 * reference id, "d": {"k": [keys], "v": [values]}}, in which key j names value j. Reading starts
 * at parseRulesResponse and descends through rule sets, rules, filters, actions, geometries and
 * schedule values, with parseFilter, parseGeometry and parseAction choosing a concrete parser by
 * the suffix of "c". Each concrete parser registers its new object under its "r" id before reading
 * any fields, so a later envelope carrying an id already seen is answered from the shared map
 * instead of being parsed again. Exceptions raised inside a parser's try block are recorded
 * through logError rather than thrown, and the partly filled object, or null from a dispatcher, is
 * returned. The *ToJson methods build the same envelope for outgoing requests, and only the two
 * request builders add the "p" and "o" header.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.action.ApplicationNotificationAction;
import au.com.melmeren.application.model.action.MessageAction;
import au.com.melmeren.application.model.action.URLAction;
import au.com.melmeren.application.model.action.ZoneCheckInOutAction;
import au.com.melmeren.application.model.filter.impl.BeaconFilter;
import au.com.melmeren.application.model.filter.impl.FenceFilter;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.geo.Fence.Accuracy;
import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.application.model.indoor.BeaconType;
import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;
import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Location;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.ruleEngine.model.action.Action;
import au.com.melmeren.ruleEngine.model.action.ActionBase;
import au.com.melmeren.ruleEngine.model.filter.RuleFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.BearingFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.CrossingFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.FilterGroup;
import au.com.melmeren.ruleEngine.model.filter.impl.FilterGroup.Operator;
import au.com.melmeren.ruleEngine.model.filter.impl.SequenceFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.SpeedFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.TimeFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.TimeRangeFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.TimeScheduleFilter;
import au.com.melmeren.ruleEngine.model.rule.Rule;
import au.com.melmeren.ruleEngine.model.rule.RuleSet;
import au.com.melmeren.schedule.model.range.DateRange;
import au.com.melmeren.schedule.model.range.DayRange;
import au.com.melmeren.schedule.model.range.TimeRange;
import au.com.melmeren.schedule.model.value.CalendarDate;
import au.com.melmeren.schedule.model.value.TimeOfDay;
import au.com.melmeren.semaphore.model.request.BaseRequest;
import au.com.melmeren.util.Version;
import au.com.melmeren.web.api.model.authentication.credentials.Credentials;
import au.com.melmeren.web.api.model.log.DeviceDataLogRequest;
import au.com.melmeren.web.api.model.rules.RuleDetails;
import au.com.melmeren.web.api.model.rules.RulesRequest;
import au.com.melmeren.web.api.model.rules.RulesResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-local utility for converting between JSON and model objects
 */
class JsonModelReader {
    /**
     * Maps each "r" id to the object built for it; storeReference fills it and hasReference2 and
     * getReference read it. Only put is ever called on it, so ids registered during one parse
     * still resolve during a later parse on the same reader, and a fresh reader is the way to
     * start with an empty map.
     */
    private final Map<String, Object> references;
    /**
     * Failure messages in the order they happened, each made of the reporting method's label, the
     * exception text and usually the JSON being read. Appending here is how every parser and
     * builder reports a problem while still handing back an object.
     */
    private final ArrayList<String> errors;

    /**
     * Both collections start empty; nothing else in the class initialises them, and the reference
     * map then grows for the lifetime of this reader.
     */
    JsonModelReader() {
        references = new HashMap<>();
        errors = new ArrayList<>();
    }

    /**
     * Reports whether the envelope is a back-reference to an object already registered: true only
     * when "r" is present and already a key in the map. Trace: the first
     * {"r":"7","c":"...Point","d":{...}} gives false, parsePoint then stores it under "7", and a
     * later {"r":"7"} gives true, so the caller returns the stored instance. Any exception while
     * reading "r" leaves the result false.
     */
    private boolean hasReference2(final JSONObject json) {
        boolean result = false;
        /*Note: if there an error in parsing the mandatory reference field, ignore it not found in list*/
        try {
            if (json.has("r")) {
                String referenceString = json.getString("r");
                result = references.containsKey(referenceString);
                // An unknown id with no "c" beside it is a bare back-reference whose target was
                // never registered, the only case reported here; the caller then builds a blank
                // object, stores it under that id, and logs a second error when reading "c" fails.
                if (result == false && !json.has("c")) {
                    logError("hasReference(): must have reference but not found for object: " + json.toString());
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Returns the value only when it is already a String; JSONObject.NULL, numbers, booleans and
     * nested objects all become null, so an "id" sent as the number 42 is stored as null rather
     * than "42".
     */
    private String asString(Object o) {
        return (o instanceof String) ? (String) o : null;
    }

    /**
     * Looks the object up by its "r" id, giving null when "r" is absent or unreadable. Callers use
     * it only after hasReference2 returned true, so the entry exists; the caller's cast then needs
     * the stored object to be of the expected type, and in the parsers that cast before their try
     * block a mismatch leaves the method as a ClassCastException instead of being logged.
     */
    private Object getReference(final JSONObject json) {
        Object result = null;
        /*Note: if there an error in parsing the mandatory reference field, ignore it and return null*/
        try {
            if (json.has("r")) {
                String referenceString = json.getString("r");
                result = references.get(referenceString);
            }
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * Builds a RuleSet from its envelope, reading an id, a date range, an optional area and a set
     * of rules. Each key is handled inside its own try, so a failing "validArea" entry is logged
     * and the loop still goes on to read "rules" and the remaining keys.
     */
    public RuleSet parseRuleSet(final JSONObject json) {
        if (hasReference2(json)) {
            return (RuleSet) getReference(json);
        } else {
            RuleSet object = new RuleSet();
            // Registering before any field is read means a nested envelope that refers back to
            // this rule set by "r" receives this same instance, even though it is still being
            // filled in.
            storeReference(object, json);
            try {

                // A missing "c" throws here and is caught by the outer handler, which returns the
                // blank RuleSet already stored under its id, so later references to that id
                // receive the blank object too.
                String className = json.getString("c");
                // The leading dot in the suffix keeps matching to whole class names: "a.b.RuleSet"
                // matches, while a name such as "a.b.MyRuleSet" does not.
                if (className.endsWith(".RuleSet")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    // The loop is bounded by the value count; if "k" is shorter, keys.getString
                    // throws for the extra indices and the per-entry handler logs each one. With
                    // three values and two keys, entries 0 and 1 are read and entry 2 is logged;
                    // extra keys beyond the values are never looked at.
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("teardownActions")) {

                            } else if (key.equals("ID")) {
                                object.setID(asString(values.get(j)));
                            } else if (key.equals("setupActions")) {

                            } else if (key.equals("validDateRange")) {
                                // The date range goes through parseDateRange, so it may itself be
                                // a back-reference shared with another object that carries the
                                // same "r".
                                object.setDateRange(parseDateRange(values.getJSONObject(j)));
                            } else if (key.equals("validArea")) {
                                // A JSON null here leaves the geometry unset; without the check
                                // getJSONObject would throw and the entry would only be logged.
                                if (!values.isNull(j)) {
                                    object.setGeometry(parseGeometry(values.getJSONObject(j)));
                                }
                            } else if (key.equals("rules")) {
                                // A HashSet drops the order in which rules arrive, and two entries
                                // that resolve to the same instance through one "r" id, or to
                                // rules that are equal, count once.
                                HashSet<Rule> rules= new HashSet<Rule>();
                                // Collection values are wrapped: the value is itself an object
                                // whose "d" holds the element array, so the elements are read from
                                // there rather than from the value directly.
                                JSONArray rulesArray = values.getJSONObject(j).getJSONArray("d");
                                for (int i = 0; i < rulesArray.length(); i++) {
                                    rules.add(parseRule(rulesArray.getJSONObject(i)));
                                }
                                object.setRules(rules);
                            }
                        } catch (Exception ex) {
                            logError("getRuleSetFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    // Thrown only to reach the outer handler, which logs it with the whole
                    // envelope; the RuleSet returned is the blank one created above.
                    throw new JSONException("wrong class; expected .RuleSet");
                }
            } catch (Exception ex) {
                logError("getRuleSetFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a SequenceFilter: id, timeout, percentage, texts and an ordered set of child filters.
     * Unlike parseRuleSet there is no per-entry try, so the first bad entry ends the loop; earlier
     * fields keep their values and later ones stay at their defaults. With "timeOutSeconds"
     * holding text at index 1, the id at index 0 is set and nothing after index 1 is.
     */
    public SequenceFilter parseSequenceFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (SequenceFilter) getReference(json);
        } else {
            SequenceFilter object = new SequenceFilter();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".SequenceFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {

                        String key = keys.getString(j);

                        if (key.equals("id")) {
                            object.setId(asString(values.get(j)));
                        } else if (key.equals("timeOutSeconds")) {
                            // getLong truncates a fractional number to its whole part, so 2.9
                            // becomes 2 seconds.
                            object.setTimeOutSeconds(values.getLong(j));
                        } else if (key.equals("percentage")) {
                            object.setPercentage(values.getDouble(j));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        } else if (key.equals("filters")) {
                            // A LinkedHashSet keeps the child filters in the order sent while
                            // dropping repeats of one instance. parseFilter returns null for an
                            // unknown class, and that null is added like any other element, at
                            // most once per set.
                            LinkedHashSet<RuleFilter> filters= new LinkedHashSet<RuleFilter>();
                            JSONArray filtersArray = values.getJSONObject(j).getJSONArray("d");
                            for (int i = 0; i < filtersArray.length(); i++) {
                                filters.add(parseFilter(filtersArray.getJSONObject(i)));
                            }
                            object.setFilters(filters);
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .SequenceFilter");
                }
            } catch (Exception ex) {
                logError("getSequenceFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a SpeedFilter with id, minimum, maximum and texts; both limits are stored as read,
     * with no check that the minimum is below the maximum. There is no per-entry try, so the first
     * bad entry stops the loop and leaves the later fields at their defaults.
     */
    public SpeedFilter parseSpeedFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (SpeedFilter) getReference(json);
        } else {
            SpeedFilter object = new SpeedFilter();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".SpeedFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {

                        String key = keys.getString(j);

                        if (key.equals("id")) {
                            object.setId(asString(values.get(j)));
                        } else if (key.equals("minimumSpeed")) {
                            // The minimum keeps its fraction, like the maximum below.
                            object.setMinimum(values.getDouble(j));
                        } else if (key.equals("maximumSpeed")) {
                            object.setMaximum(values.getDouble(j));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .SpeedFilter");
                }
            } catch (Exception ex) {
                logError("getSpeedFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a TimeOfDay from the keys "hour", "minute" and "seconds". getInt truncates fractions,
     * so 9.5 becomes 9, and no range check happens here: a value such as 25 is passed to setHours
     * as it is.
     */
    public TimeOfDay parseTimeOfDay(final JSONObject json) {
        if (hasReference2(json)) {
            return (TimeOfDay) getReference(json);
        } else {
            TimeOfDay object = new TimeOfDay();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".TimeOfDay")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {

                        String key = keys.getString(j);

                        if (key.equals("hour")) {
                            object.setHours(values.getInt(j));
                        } else if (key.equals("minute")) {
                            object.setMinutes(values.getInt(j));
                        } else if (key.equals("seconds")) {
                            object.setSeconds(values.getInt(j));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .TimeOfDay");
                }
            } catch (Exception ex) {
                logError("getTimeOfDayFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a TimeFilter from an envelope whose class name ends in ".TimeOfDayRangeFilter"; its
     * range comes from parseTimeOfDayRange. Every entry has its own try, so a bad "timeOfDayRange"
     * is logged while the id, name and description are still read.
     */
    public TimeFilter parseTimeOfDayRangeFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (TimeFilter) getReference(json);
        } else {
            TimeFilter object = new TimeFilter();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".TimeOfDayRangeFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("id")) {
                                object.setId(asString(values.get(j)));
                            } else if (key.equals("description")) {
                                object.setDescription(asString(values.get(j)));
                            } else if (key.equals("name")) {
                                object.setName(asString(values.get(j)));
                            } else if (key.equals("timeOfDayRange")) {
                                // The nested range is parsed, and registered under its own "r",
                                // before it is set here, so another filter naming the same id
                                // later shares this TimeRange instance.
                                object.setRange(parseTimeOfDayRange(values.getJSONObject(j)));
                            }
                        } catch (Exception ex) {
                            logError("getTimeOfDayRangeFilterFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .TimeOfDayRangeFilter");
                }
            } catch (Exception ex) {
                logError("getTimeOfDayRangeFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a TimeRange from an interval and a start time of day; the interval is read as a
     * double and kept unchanged. The start goes through parseTimeOfDay, so two ranges whose starts
     * carry the same "r" end up sharing one TimeOfDay object.
     */
    public TimeRange parseTimeOfDayRange(final JSONObject json) {
        if (hasReference2(json)) {
            return (TimeRange) getReference(json);
        } else {
            TimeRange object = new TimeRange();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".TimeOfDayRange")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("interval")) {
                            object.setInterval(values.getDouble(j));
                        } else if (key.equals("start")) {
                            object.setStart(parseTimeOfDay(values.getJSONObject(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .TimeOfDayRange");
                }
            } catch (Exception ex) {
                logError("getTimeOfDayRangeFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a URLAction from the keys "ID", "description", "actionName" and "url", each read with
     * its own try. Values that are not strings become null through asString rather than failing
     * the entry.
     */
    public URLAction parseUrlAction(final JSONObject json) {
        if (hasReference2(json)) {
            return (URLAction) getReference(json);
        } else {
            URLAction object = new URLAction();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".URLAction")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("ID")) {
                                object.setID(asString(values.get(j)));
                            } else if (key.equals("description")) {
                                object.setDescription(asString(values.get(j)));
                            } else if (key.equals("actionName")) {
                                object.setActionName(asString(values.get(j)));
                            } else if (key.equals("url")) {
                                object.setUrl(asString(values.get(j)));
                            }
                        } catch (Exception ex) {
                            logError("getURLActionFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .URLAction");
                }
            } catch (Exception ex) {
                logError("getURLActionFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a Version, matching the full class name suffix instead of a short one. The "revision"
     * key fills the patch number, mirroring versionToJson: major 2, minor 5, patch 1 is written as
     * v [2,5,1] with k ["major","minor","revision"] and reads back as 2, 5 and 1.
     */
    public Version parseVersion(final JSONObject json) {
        if (hasReference2(json)) {
            return (Version) getReference(json);
        } else {
            Version object = new Version();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith("au.com.melmeren.util.Version")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("revision")) {
                            object.setPatch(values.getInt(j));
                        } else if (key.equals("major")) {
                            object.setMajor(values.getInt(j));
                        } else if (key.equals("minor")) {
                            object.setMinor(values.getInt(j));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected au.com.melmeren.util.Version");
                }
            } catch (Exception ex) {
                logError("getVersionFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a ZoneCheckInOutAction: check-out flag, notify flag, suppression seconds and zone id,
     * name and description, with each entry in its own try. getBoolean is used for the flags, so a
     * value it cannot take as a boolean is logged for that entry alone.
     */
    public ZoneCheckInOutAction parseZoneCheckInOutAction(final JSONObject json) {
        if (hasReference2(json)) {
            return (ZoneCheckInOutAction) getReference(json);
        } else {
            ZoneCheckInOutAction object = new ZoneCheckInOutAction();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".ZoneCheckInOutAction")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("checkOut")) {
                                object.setCheckOut(values.getBoolean(j));
                            } else if (key.equals("notifyApplication")) {
                                object.setNotifyApplication(values.getBoolean(j));
                            } else if (key.equals("suppressRules")) {
                                // The nested try keeps a failure inside the "suppressRules"
                                // collection from reaching the per-entry handler, and logs it with
                                // the whole action envelope; the remaining keys are still read.
                                try {
                                    JSONArray rulesArray = values.getJSONObject(j).getJSONArray("d");
                                    for (int i = 0; i < rulesArray.length(); i++) {
                                        parseRule(rulesArray.getJSONObject(i));
                                    }
                                } catch (Exception ex) {
                                    logError("getZoneCheckInOutActionFromJSON(): referenced HashSet: " + ex.toString() + "> " + json.toString());
                                }
                            } else if (key.equals("suppressionSeconds")) {
                                // Suppression seconds keep their fraction, so 1.5 stays 1.5.
                                object.setSuppressionSeconds(values.getDouble(j));
                            } else if (key.equals("zoneId")) {
                                object.setZoneId(asString(values.get(j)));
                            } else if (key.equals("zoneName")) {
                                object.setZoneName(asString(values.get(j)));
                            } else if (key.equals("zoneDescription")) {
                                object.setZoneDescription(asString(values.get(j)));
                            }
                        } catch (Exception ex) {
                            logError("getZoneCheckInOutActionFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .ZoneCheckInOutAction");
                }
            } catch (Exception ex) {
                logError("getZoneCheckInOutActionFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Entry point for a whole response held as text. Everything, including the JSONObject
     * constructor, the reference check and its cast, sits inside one try, so malformed text such
     * as "{" or a back-reference of the wrong type is logged and an empty RulesResponse is
     * returned instead of an exception.
     */
    public RulesResponse parseRulesResponse(final String jsonString) {
        RulesResponse object = new RulesResponse();
        try {

            JSONObject json = new JSONObject(jsonString);
            if (hasReference2(json)) {
                return (RulesResponse) getReference(json);
            } else {
                // The response object is created before the try, so it is both the thing
                // registered here and the fallback returned on any failure.
                storeReference(object, json);
                String className = json.getString("c");
                if (className.endsWith(".RulesResponse")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            // "rulesSet" starts the descent into rule sets, rules, filters and
                            // actions; "version" is read by parseVersion.
                            if (key.equals("rulesSet")) {
                                object.setRule(parseRuleSet(values.getJSONObject(j)));
                            } else if (key.equals("version")) {
                                object.setVersion(parseVersion(values.getJSONObject(j)));
                            }
                        } catch (Exception ex) {
                            logError("getRulesResponseFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .RulesResponse");
                }
            }
        } catch (Exception ex) {
            logError("getRulesResponseFromJSON(): " + ex.toString() + "> " + jsonString);
        }
        return object;
    }

    /**
     * Builds an ApplicationNotificationAction with id, texts and an optional custom string map.
     * There is no per-entry try around the main keys, so a failure there ends the loop, while a
     * failure inside "customData" is handled apart and only clears that map.
     */
    public ApplicationNotificationAction parseApplicationNotificationAction(final JSONObject json) {
        if (hasReference2(json)) {
            return (ApplicationNotificationAction) getReference(json);
        } else {
            ApplicationNotificationAction object = new ApplicationNotificationAction();
            storeReference(object, json);
            try {
                String className = json.getString("c");
                if (className.endsWith(".ApplicationNotificationAction")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("ID")) {
                            object.setID(asString(values.get(j)));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("actionName")) {
                            object.setActionName(asString(values.get(j)));
                        } else if (key.equals("customData")) {
                            // A JSON null leaves the custom data untouched; without this check
                            // getJSONObject would throw into the inner handler and the map would
                            // be set to null.
                            if (!values.isNull(j)) {
                                try {
                                    HashMap<String, String> customData = new HashMap<String, String>();
                                    JSONObject dataSet = values.getJSONObject(j).getJSONObject("d");
                                    JSONArray customValues = dataSet.getJSONArray("v");
                                    JSONArray customKeys = dataSet.getJSONArray("k");
                                    // The map loop runs over the key count. If "v" is shorter,
                                    // getString throws and the catch below sets the map to null: k
                                    // ["a","b"] with v ["1"] gives null, not a one-entry map.
                                    // Extra values beyond the keys are ignored, and a repeated key
                                    // keeps its last value.
                                    for (int customDataIndex = 0; customDataIndex < customKeys.length(); customDataIndex++) {
                                        customData.put(customKeys.getString(customDataIndex), customValues.getString(customDataIndex));
                                    }
                                    object.setCustomData(customData);
                                } catch (Exception ex) {
                                    logError("getApplicationNotificationActionFromJSON():Customdata " + ex.toString());
                                    // On any failure the whole map is dropped rather than partly
                                    // filled, so readers of the action see either every pair or
                                    // none.
                                    object.setCustomData(null);
                                }
                            }
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .ApplicationNotificationAction");
                }
            } catch (Exception ex) {
                logError("getApplicationNotificationActionFromJSON(): " + ex.toString() + "> " + json.toString());
            }

            return object;
        }
    }

    /**
     * Builds a BeaconFilter; its beacon comes from parseBeacon and may be a back-reference to a
     * beacon used by another filter. The proximity arrives as an integer code that toProximity
     * maps.
     */
    public BeaconFilter parseBeaconFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (BeaconFilter) getReference(json);
        } else {
            BeaconFilter object = new BeaconFilter();
            storeReference(object, json);
            try {
                String className = json.getString("c");
                if (className.endsWith(".BeaconFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("id")) {
                            object.setId(asString(values.get(j)));
                        } else if (key.equals("proximity")) {
                            // The code goes through toProximity, so 2 becomes Near and any code
                            // outside 1 to 3, such as 0 or 7, becomes Unknown.
                            object.setProximity(toProximity(values.getInt(j)));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        } else if (key.equals("beacon")) {
                            object.setBeacon(parseBeacon(values.getJSONObject(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .BeaconFilter");
                }
            } catch (Exception ex) {
                logError("getBeaconFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a Beacon from up to thirteen keys covering identity, radio details, location and
     * type. There is no per-entry try, so one bad entry, such as a malformed UUID, ends the loop
     * and leaves every later key unread.
     */
    public Beacon parseBeacon(final JSONObject json) {
        if (hasReference2(json)) {
            return (Beacon) getReference(json);
        } else {
            Beacon object = new Beacon();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".Beacon")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("range")) {
                            object.setRange(values.getInt(j));
                        } else if (key.equals("status")) {
                            object.setStatus(asString(values.get(j)));
                        } else if (key.equals("location")) {
                            object.setLocation(parseLocation(values.getJSONObject(j)));
                        } else if (key.equals("minor")) {
                            object.setMinor(values.getInt(j));
                        } else if (key.equals("txPower")) {
                            object.setTxPower(values.getInt(j));
                        } else if (key.equals("macAddress")) {
                            object.setMacAddress(asString(values.get(j)));
                        } else if (key.equals("type")) {
                            // Type codes 0, 1 and 2 map to IOS, Android and Both; any other code,
                            // such as 3, sets the type to null.
                            object.setType(toBeaconType(values.getInt(j)));
                        } else if (key.equals("private")) {
                            object.setPrivate(values.getBoolean(j));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        } else if (key.equals("ID")) {
                            object.setID(asString(values.get(j)));
                        } else if (key.equals("proximityUuid")) {
                            String uuidString = asString(values.get(j));
                            // A non-string value (null from asString) or an empty string leaves
                            // the UUID unset; text that UUID.fromString cannot read throws
                            // IllegalArgumentException, which reaches the outer handler and stops
                            // the loop.
                            if (uuidString != null && uuidString.length() > 0) {
                                object.setProximityUUID(UUID.fromString(uuidString));
                            }
                        } else if (key.equals("major")) {
                            object.setMajor(values.getInt(j));
                        }
                    }

                } else {
                    throw new JSONException("wrong class; expected .Beacon");
                }
            } catch (Exception ex) {
                logError("getBeaconFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a BearingFilter: "fromAngle" becomes the start bearing and "toAngle" the end bearing,
     * both as doubles with no normalisation, so 350 and 10 are stored as they are. One bad entry
     * ends the loop.
     */
    public BearingFilter parseBearingFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (BearingFilter) getReference(json);
        } else {
            BearingFilter object = new BearingFilter();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".BearingFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("id")) {
                            object.setId(asString(values.get(j)));
                        } else if (key.equals("fromAngle")) {
                            object.setStartBearing(values.getDouble(j));
                        } else if (key.equals("toAngle")) {
                            object.setEndBearing(values.getDouble(j));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .BearingFilter");
                }
            } catch (Exception ex) {
                logError("getBearingFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a BoundingBox from two corner points read by parsePoint; either corner may be a
     * back-reference to a point registered elsewhere. A missing corner key simply leaves that
     * corner unset.
     */
    public BoundingBox parseBoundingBox(final JSONObject json) {
        if (hasReference2(json)) {
            return (BoundingBox) getReference(json);
        } else {
            BoundingBox object = new BoundingBox();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".BoundingBox")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("northEast")) {
                            object.setNorthEast(parsePoint(values.getJSONObject(j)));
                        } else if (key.equals("southWest")) {
                            object.setSouthWest(parsePoint(values.getJSONObject(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .BoundingBox");
                }
            } catch (Exception ex) {
                logError("getBoundingBoxFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a CalendarDate from integer "day", "month" and "year" keys, truncating fractions; no
     * range check is done here, so day 31 of month 2 is passed through to the setters.
     */
    public CalendarDate parseCalendarDate(final JSONObject json) {
        if (hasReference2(json)) {
            return (CalendarDate) getReference(json);
        } else {
            CalendarDate object = new CalendarDate();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".CalendarDate")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("day")) {
                            object.setDay(values.getInt(j));
                        } else if (key.equals("year")) {
                            object.setYear(values.getInt(j));
                        } else if (key.equals("month")) {
                            object.setMonth(values.getInt(j));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .TimeOfDayRange");
                }
            } catch (Exception ex) {
                logError("getCalendarDateFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a TimeRangeFilter from an envelope whose class ends in ".CalendarDateRangeFilter";
     * its range is a DayRange from parseCalendarDateRange. One bad entry ends the loop.
     */
    public TimeRangeFilter parseCalendarDateRangeFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (TimeRangeFilter) getReference(json);
        } else {
            TimeRangeFilter object = new TimeRangeFilter();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".CalendarDateRangeFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("id")) {
                            object.setId(asString(values.get(j)));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        } else if (key.equals("calendarDateRange")) {
                            object.setRange(parseCalendarDateRange(values.getJSONObject(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .TimeOfDayRange");
                }
            } catch (Exception ex) {
                logError("getCalendarDateRangeFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a DayRange from an integer interval and a start CalendarDate; the interval goes
     * through getInt, so 2.5 becomes 2. Two ranges whose starts carry the same "r" share one
     * CalendarDate instance.
     */
    public DayRange parseCalendarDateRange(final JSONObject json) {
        if (hasReference2(json)) {
            return (DayRange) getReference(json);
        } else {
            DayRange object = new DayRange();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".CalendarDateRange")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("interval")) {
                            object.setInterval(values.getInt(j));
                        } else if (key.equals("start")) {
                            object.setStart(parseCalendarDate(values.getJSONObject(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .TimeOfDayRange");
                }
            } catch (Exception ex) {
                logError("getCalendarDateRangeFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a Circle from a center point and a radius; the radius is read as a double with no
     * sign or range check, so it is stored exactly as sent.
     */
    public Circle parseCircle(final JSONObject json) {
        if (hasReference2(json)) {
            return (Circle) getReference(json);
        } else {
            Circle object = new Circle();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".Circle")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("center")) {
                            object.setCenter(parsePoint(values.getJSONObject(j)));
                        } else if (key.equals("radius")) {
                            object.setRadius(values.getDouble(j));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .Circle");
                }
            } catch (Exception ex) {
                logError("getCircleFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a FilterGroup from an envelope whose class ends in ".CompositeFilter": id, texts, an
     * operator code and a set of child filters, each entry in its own try. The children go into a
     * HashSet, so their order is not kept, unlike the LinkedHashSet used for sequence filters.
     */
    public FilterGroup parseCompositeFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (FilterGroup) getReference(json);
        } else {
            FilterGroup object = new FilterGroup();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".CompositeFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("id")) {
                                object.setId(asString(values.get(j)));
                            } else if (key.equals("description")) {
                                object.setDescription(asString(values.get(j)));
                            } else if (key.equals("name")) {
                                object.setName(asString(values.get(j)));
                            } else if (key.equals("operator")) {
                                // Codes 0 to 4 map to AND, OR, XOR, NAND and NOR; any other code,
                                // such as 5, sets the operator to null.
                                object.setOperator(toCompositeOperator(values.getInt(j)));
                            } else if (key.equals("filters")) {
                                HashSet<RuleFilter> filters= new HashSet<RuleFilter>();
                                JSONArray filtersArray = values.getJSONObject(j).getJSONArray("d");
                                for (int i = 0; i < filtersArray.length(); i++) {
                                    // Children are parsed through parseFilter, so a child may
                                    // itself be a composite filter; an unknown child class yields
                                    // null, and that null is added to the set.
                                    filters.add(parseFilter(filtersArray.getJSONObject(i)));
                                }
                                object.setFilters(filters);
                            }
                        } catch (Exception ex) {
                            logError("getCompositeFilterFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .CompositeFilter");
                }
            } catch (Exception ex) {
                logError("getCompositeFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a TimeScheduleFilter from an envelope whose class ends in ".DateRangeFilter"; its
     * schedule is a DateRange from parseDateRange, and every entry has its own try.
     */
    public TimeScheduleFilter parseDateRangeFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (TimeScheduleFilter) getReference(json);
        } else {
            TimeScheduleFilter object = new TimeScheduleFilter();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".DateRangeFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("id")) {
                                object.setId(asString(values.get(j)));
                            } else if (key.equals("description")) {
                                object.setDescription(asString(values.get(j)));
                            } else if (key.equals("name")) {
                                object.setName(asString(values.get(j)));
                            } else if (key.equals("dateRange")) {
                                object.setSchedule(parseDateRange(values.getJSONObject(j)));
                            }
                        } catch (Exception ex) {
                            logError("getDateRangeFilterFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .DateRangeFilter");
                }
            } catch (Exception ex) {
                logError("getDateRangeFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a DateRange from an interval read as a double and a start instant, each entry in its
     * own try so a bad "start" still leaves the interval set.
     */
    public DateRange parseDateRange(final JSONObject json) {
        if (hasReference2(json)) {
            return (DateRange) getReference(json);
        } else {
            DateRange object = new DateRange();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".DateRange")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("interval")) {
                                object.setInterval(values.getDouble(j));
                            } else if (key.equals("start")) {
                                // The start is milliseconds since the epoch; 86400000 is one day
                                // after it. getLong truncates a fractional value, so 1500.7
                                // becomes 1500.
                                object.setStart(new Date(values.getLong(j)));
                            }
                        } catch (Exception ex) {
                            logError("getDateRangeFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .DateRange");
                }
            } catch (Exception ex) {
                logError("getDateRangeFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a FenceFilter whose fence comes from parseFence; two filters naming the same fence id
     * share one Fence instance. One bad entry ends the loop.
     */
    public FenceFilter parseFenceFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (FenceFilter) getReference(json);
        } else {
            FenceFilter object = new FenceFilter();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".FenceFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("id")) {
                            object.setId(asString(values.get(j)));
                        } else if (key.equals("fence")) {
                            object.setFence(parseFence(values.getJSONObject(j)));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .FenceFilter");
                }
            } catch (Exception ex) {
                logError("getFenceFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a Fence with color, texts, ids, a geometry and an accuracy. The geometry goes through
     * parseGeometry, which yields null for an unknown shape class, and there is no per-entry try,
     * so one failure ends the loop.
     */
    public Fence parseFence(final JSONObject json) {
        if (hasReference2(json)) {
            return (Fence) getReference(json);
        } else {
            Fence object = new Fence();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".Fence")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("color")) {
                            object.setColor(asString(values.get(j)));
                        } else if (key.equals("decription")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        } else if (key.equals("ID")) {
                            object.setID(asString(values.get(j)));
                        } else if (key.equals("applicationId")) {
                            object.setApplicationId(asString(values.get(j)));
                        } else if (key.equals("geometry")) {
                            object.setGeometry(parseGeometry(values.getJSONObject(j)));
                        } else if (key.equals("accuracy")) {
                            // A JSON null leaves the accuracy at its default; otherwise code 0
                            // gives Low and every other code gives High.
                            if (!values.isNull(j)) {
                                object.setAccuracy(toAccuracy(values.getInt(j)));
                            }
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .Fence");
                }
            } catch (Exception ex) {
                logError("getFenceFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Chooses a concrete filter parser by the suffix of "c"; it stores no reference itself, since
     * the concrete parser does that. The reference check comes first so a bare {"r":...}
     * back-reference, which has no "c", resolves to the shared instance instead of throwing for
     * the missing class name.
     */
    public RuleFilter parseFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (RuleFilter) getReference(json);
        } else {
            // Stays null when "c" is missing or unknown, and that null is what callers receive and
            // put into their collections.
            RuleFilter object = null;
            try {
                String className = json.getString("c");
                // The leading dot keeps these checks apart: "x.CalendarDateRangeFilter" does not
                // end in ".DateRangeFilter" because the character before "DateRangeFilter" is 'r',
                // not '.', so it reaches its own branch below.
                if (className.endsWith(".FenceFilter")) {
                    object = parseFenceFilter(json);
                } else if (className.endsWith(".BeaconFilter")) {
                    object = parseBeaconFilter(json);
                } else if (className.endsWith(".PercentageCrossedFilter")) {
                    object = parsePercentageCrossedFilter(json);
                } else if (className.endsWith(".CompositeFilter")) {
                    object = parseCompositeFilter(json);
                } else if (className.endsWith(".TimeOfDayRangeFilter")) {
                    object = parseTimeOfDayRangeFilter(json);
                } else if (className.endsWith(".DateRangeFilter")) {
                    object = parseDateRangeFilter(json);
                } else if (className.endsWith(".CalendarDateRangeFilter")) {
                    object = parseCalendarDateRangeFilter(json);
                } else if (className.endsWith(".SequenceFilter")) {
                    object = parseSequenceFilter(json);
                } else if (className.endsWith(".BearingFilter")) {
                    object = parseBearingFilter(json);
                } else if (className.endsWith(".SpeedFilter")) {
                    object = parseSpeedFilter(json);
                } else {
                    // Thrown only to reach the handler below, which logs it with the envelope and
                    // returns null.
                    throw new JSONException("unknown filter " + className);
                }
            } catch (Exception ex) {
                logError("getFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Chooses a geometry parser from four shape classes by the suffix of "c" and returns null for
     * any other class. As with parseFilter, references are registered by the concrete parser, not
     * here.
     */
    public Geometry parseGeometry(final JSONObject json) {
        if (hasReference2(json)) {
            return (Geometry) getReference(json);
        } else {
            Geometry object = null;
            try {
                String className = json.getString("c");
                if (className.endsWith(".Polygon")) {
                    object = parsePolygon(json);
                } else if (className.endsWith(".Circle")) {
                    object = parseCircle(json);
                } else if (className.endsWith(".BoundingBox")) {
                    object = parseBoundingBox(json);
                } else if (className.endsWith(".LineString")) {
                    object = parseLineString(json);
                } else {
                    throw new JSONException("unknown geometry " + className);
                }
            } catch (Exception ex) {
                logError("getGeometryFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a LineString whose vertices keep the order they were sent in. Each entry has its own
     * try, so a bad "start" or "end" value is logged while "vertices" is still read.
     */
    public LineString parseLineString(final JSONObject json) {
        if (hasReference2(json)) {
            return (LineString) getReference(json);
        } else {
            LineString object = new LineString();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".LineString")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("vertices")) {
                                ArrayList<Point> points = new ArrayList<Point>();
                                JSONArray pointsArray = values.getJSONObject(j).getJSONArray("d");
                                // Each vertex goes through parsePoint, so a vertex may be a
                                // back-reference and two lines can share one Point instance.
                                for (int i = 0; i < pointsArray.length(); i++) {
                                    points.add(parsePoint(pointsArray.getJSONObject(i)));
                                }
                                object.setVertices(points);
                            } else if (key.equals("start")) {
                                // Parsing still registers this point under its "r" id, so later
                                // envelopes can refer to it.
                                parsePoint(values.getJSONObject(j));
                            } else if (key.equals("end")) {
                                parsePoint(values.getJSONObject(j));
                            }
                        } catch (Exception ex) {
                            logError("getLineStringFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .LineString");
                }
            } catch (Exception ex) {
                logError("getLineStringFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a Location from a point, an altitude and two accuracy figures, the same four keys
     * locationToJson writes. One bad entry ends the loop.
     */
    public Location parseLocation(final JSONObject json) {
        if (hasReference2(json)) {
            return (Location) getReference(json);
        } else {
            Location object = new Location();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".Location")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("point")) {
                            object.setPoint(parsePoint(values.getJSONObject(j)));
                        } else if (key.equals("altitude")) {
                            object.setAltitude(values.getDouble(j));
                        } else if (key.equals("accuracy")) {
                            // The accuracies are narrowed to float, which keeps about seven
                            // significant digits, so 12.3456789012 is held as about 12.345679.
                            object.setAccuracy(((float) values.getDouble(j)));
                        } else if (key.equals("altitudeAccuracy")) {
                            object.setAltitudeAccuracy(((float) values.getDouble(j)));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .Location");
                }
            } catch (Exception ex) {
                logError("getLocationFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a MessageAction from id, description, action name, title, icon URL and message text,
     * each entry in its own try; values that are not strings become null.
     */
    public MessageAction parseMessageAction(final JSONObject json) {
        if (hasReference2(json)) {
            return (MessageAction) getReference(json);
        } else {
            MessageAction object = new MessageAction();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".MessageAction")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("ID")) {
                                object.setID(asString(values.get(j)));
                            } else if (key.equals("description")) {
                                object.setDescription(asString(values.get(j)));
                            } else if (key.equals("actionName")) {
                                object.setActionName(asString(values.get(j)));
                            } else if (key.equals("title")) {
                                object.setTitle(asString(values.get(j)));
                            } else if (key.equals("iconUrl")) {
                                object.setIconURL(asString(values.get(j)));
                            } else if (key.equals("message")) {
                                object.setMessage(asString(values.get(j)));
                            }
                        } catch (Exception ex) {
                            logError("getMessageActionFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .MessageAction");
                }
            } catch (Exception ex) {
                logError("getMessageActionFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a CrossingFilter from an envelope whose class ends in ".PercentageCrossedFilter",
     * reading the same keys as the sequence filter: id, timeout, percentage, texts and an ordered
     * set of children. There is no per-entry try, so one bad entry ends the loop.
     */
    public CrossingFilter parsePercentageCrossedFilter(final JSONObject json) {
        if (hasReference2(json)) {
            return (CrossingFilter) getReference(json);
        } else {
            CrossingFilter object = new CrossingFilter();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".PercentageCrossedFilter")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {

                        String key = keys.getString(j);

                        if (key.equals("id")) {
                            object.setId(asString(values.get(j)));
                        } else if (key.equals("timeOutSeconds")) {
                            object.setTimeOutSeconds(values.getLong(j));
                        } else if (key.equals("percentage")) {
                            object.setPercentage(values.getDouble(j));
                        } else if (key.equals("description")) {
                            object.setDescription(asString(values.get(j)));
                        } else if (key.equals("name")) {
                            object.setName(asString(values.get(j)));
                        } else if (key.equals("filters")) {
                            LinkedHashSet<RuleFilter> filters= new LinkedHashSet<RuleFilter>();
                            JSONArray filtersArray = values.getJSONObject(j).getJSONArray("d");
                            for (int i = 0; i < filtersArray.length(); i++) {
                                // Children go through parseFilter, so any supported filter kind,
                                // including another crossing filter, may appear here.
                                filters.add(parseFilter(filtersArray.getJSONObject(i)));
                            }
                            object.setFilters(filters);
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .PercentageCrossedFilter");
                }
            } catch (Exception ex) {
                logError("getPercentageCrossedFilterFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a Point from "latitude" and "longitude" read as doubles; no range check is done, so a
     * latitude of 95 is stored as it is. One bad entry ends the loop.
     */
    public Point parsePoint(final JSONObject json) {
        if (hasReference2(json)) {
            return (Point) getReference(json);
        } else {
            Point object = new Point();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".Point")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("latitude")) {
                            object.setLatitude(values.getDouble(j));
                        } else if (key.equals("longitude")) {
                            object.setLongitude(values.getDouble(j));
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .Point");
                }
            } catch (Exception ex) {
                logError("getPointFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a Polygon from its "vertices" collection, keeping the order sent; no closing vertex
     * is added or checked here.
     */
    public Polygon parsePolygon(final JSONObject json) {
        if (hasReference2(json)) {
            return (Polygon) getReference(json);
        } else {
            Polygon object = new Polygon();
            storeReference(object, json);
            try {

                String className = json.getString("c");
                if (className.endsWith(".Polygon")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");

                    for (int j = 0; j < values.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equals("vertices")) {
                            ArrayList<Point> points = new ArrayList<Point>();
                            JSONArray pointsArray = values.getJSONObject(j).getJSONArray("d");
                            for (int i = 0; i < pointsArray.length(); i++) {
                                points.add(parsePoint(pointsArray.getJSONObject(i)));
                            }
                            object.setVertices(points);
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .Polygon");
                }
            } catch (Exception ex) {
                logError("getPolygonFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Builds a Rule: its "description" key fills the label, its filter comes from parseFilter and
     * its actions from parseAction, each entry in its own try. A bad "filter" entry is logged and
     * the rule still receives its actions.
     */
    public Rule parseRule(final JSONObject json) {
        if (hasReference2(json)) {
            return (Rule) getReference(json);
        } else {
            Rule object = new Rule();
            storeReference(object, json);
            try {
                String className = json.getString("c");
                if (className.endsWith(".Rule")) {
                    JSONObject data = json.getJSONObject("d");
                    JSONArray values = data.getJSONArray("v");
                    JSONArray keys = data.getJSONArray("k");
                    for (int j = 0; j < values.length(); j++) {
                        try {
                            String key = keys.getString(j);
                            if (key.equals("name")) {
                                object.setName(asString(values.get(j)));
                            } else if (key.equals("description")) {
                                object.setLabel(asString(values.get(j)));
                            } else if (key.equals("filter")) {
                                object.setFilter(parseFilter(values.getJSONObject(j)));
                            } else if (key.equals("actions")) {
                                // An ArrayList keeps the actions in the order sent; an unknown
                                // action class yields null, which is added in its place.
                                ArrayList<Action> actions = new ArrayList<Action>();
                                JSONArray actionsArray = values.getJSONObject(j).getJSONArray("d");
                                for (int i = 0; i < actionsArray.length(); i++) {
                                    actions.add(parseAction(actionsArray.getJSONObject(i)));
                                }
                                object.setActions(actions);
                            }
                        } catch (Exception ex) {
                            logError("getRuleFromJSON(): " + ex.toString());
                        }
                    }
                } else {
                    throw new JSONException("wrong class; expected .Rule");
                }
            } catch (Exception ex) {
                logError("getRuleFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Code 0 maps to Low; every other value, negative or large, maps to High, so the result is
     * never null.
     */
    private Accuracy toAccuracy(final int i) {
        switch (i) {
            case 0:
                return Accuracy.Low;
        }
        return Accuracy.High;
    }

    /**
     * Builds the envelope for a point with latitude first, then longitude. No "r" is written, so
     * each call produces an independent copy. A null point throws before anything is put, and the
     * handler returns an empty object.
     */
    public JSONObject pointToJson(final Point point) {
        JSONObject json = new JSONObject();
        JSONObject d = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();
        try {
            // Each value is appended right before its key, so index j of "v" and index j of "k"
            // always describe the same field; keeping that pairing is what lets the reader find
            // values by key.
            v.put(point.getLatitude());
            k.put("latitude");
            v.put(point.getLongitude());
            k.put("longitude");
            d.put("v", v);
            d.put("k", k);
            json.put("d", d);
            json.put("c", "au.com.melmeren.model.geo.Point");
        } catch (Exception ex) {
            logError("getJSONForPoint(): " + ex.toString());
        }
        return json;
    }

    /**
     * Builds the credentials envelope from four getter values, each paired with the key appended
     * right after it; the receiver finds each value by that key name, not by the getter name. A
     * failure before "d" is put, such as a null argument, returns an empty object.
     */
    public JSONObject credentialsToJson(final Credentials deviceCredentials) {
        JSONObject json = new JSONObject();
        JSONObject d = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();
        try {
            v.put(deviceCredentials.getUserName());
            k.put("userName");
            v.put(deviceCredentials.getSecret());
            k.put("platformName");
            v.put(deviceCredentials.getAppToken());
            k.put("packageName");
            v.put(deviceCredentials.getAppKey());
            k.put("apiKey");

            d.put("v", v);
            d.put("k", k);
            json.put("d", d);
            json.put("c", "au.com.melmeren.web.api.model.authentication.credentials.DeviceCredentials");
        } catch (Exception ex) {
            logError("getJSONForDeviceCredentials(): " + ex.toString());
        }
        return json;
    }

    /**
     * Starts from Unknown and replaces it only for codes 1, 2 and 3 (Immediate, Near, Far), so 0,
     * negatives and larger codes all give Unknown rather than null.
     */
    private Proximity toProximity(final int i) {
        Proximity result = Proximity.Unknown;
        switch (i) {
            case 1:
                result = Proximity.Immediate;
                break;
            case 2:
                result = Proximity.Near;
                break;
            case 3:
                result = Proximity.Far;
                break;
        }
        return result;
    }

    /**
     * Writes major, minor and patch, the patch under "revision", so parseVersion reads back the
     * same three numbers. A null version returns an empty object.
     */
    public JSONObject versionToJson(final Version version) {
        JSONObject json = new JSONObject();
        JSONObject d = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();
        try {
            v.put(version.getMajor());
            k.put("major");
            v.put(version.getMinor());
            k.put("minor");
            v.put(version.getPatch());
            k.put("revision");
            d.put("v", v);
            d.put("k", k);
            json.put("d", d);
            json.put("c", "au.com.melmeren.util.Version");
        } catch (Exception ex) {
            logError("getJSONForVersion(): " + ex.toString());
        }
        return json;
    }

    /**
     * Chooses one of four action parsers by the suffix of "c" and returns null for any other
     * class, after logging it. A bare back-reference is resolved before "c" is needed, as in
     * parseFilter.
     */
    public ActionBase parseAction(final JSONObject json) {
        if (hasReference2(json)) {
            return (ActionBase) getReference(json);
        } else {
            ActionBase object = null;
            try {
                String className = json.getString("c");
                if (className.endsWith(".MessageAction")) {
                    object = parseMessageAction(json);
                } else if (className.endsWith(".URLAction")) {
                    object = parseUrlAction(json);
                } else if (className.endsWith(".ZoneCheckInOutAction")) {
                    object = parseZoneCheckInOutAction(json);
                } else if (className.endsWith(".ApplicationNotificationAction")) {
                    object = parseApplicationNotificationAction(json);
                } else {
                    throw new JSONException("unknown action " + className);
                }
            } catch (Exception ex) {
                logError("getActionFromJSON(): " + ex.toString() + "> " + json.toString());
            }
            return object;
        }
    }

    /**
     * Adds the "p" platform marker and the "o" option block with fixed settings; nothing in this
     * class reads them back. Since JSONObject looks keys up by name, putting them before "c" has
     * no effect on readers.
     */
    private void appendTelegraphHeader(JSONObject json) {
        try {
            json.put("p", "Java");
            JSONObject objectTags = new JSONObject();
            objectTags.put("StringLookup", false);
            objectTags.put("ShortKeys", true);
            objectTags.put("MapOrdering", 1);
            objectTags.put("Profile", "Mobile");
            json.put("o", objectTags);
        } catch (Exception ex) {
            logError("appendTelegraphHeaderToJSON(): " + ex.toString());
        }
    }

    /**
     * Codes 0, 1 and 2 map to IOS, Android and Both; any other code returns null, which
     * parseBeacon then stores as the type.
     */
    private BeaconType toBeaconType(final int i) {
        switch (i) {
            case 0:
                return BeaconType.IOS;
            case 1:
                return BeaconType.Android;
            case 2:
                return BeaconType.Both;
        }
        return null;
    }

    /**
     * Builds a rules request with six fields, nesting the point, credentials, version and client
     * data envelopes from their own builders. A failure inside one of those builders yields an
     * empty nested object while this request is still completed; a failure here, such as a failing
     * cast of the credentials, returns an object with no "d" or "c".
     */
    public JSONObject rulesRequestToJson(final RulesRequest rulesRequest) {
        JSONObject json = new JSONObject();
        JSONObject d = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();
        try {
            v.put(rulesRequest.getMaxFences());
            k.put("maxNumberOfFencesToReturn");
            v.put(pointToJson(rulesRequest.getDevicePosition()));
            k.put("currentDevicePosition");
            v.put(credentialsToJson((Credentials) rulesRequest.getCredentials()));
            k.put("credentials");
            v.put(rulesRequest.getRadius());
            k.put("radius");
            v.put(versionToJson(rulesRequest.getVersion()));
            k.put("version");
            v.put(clientDataToJson(rulesRequest.getRuleDetails()));
            k.put("clientData");

            d.put("v", v);
            d.put("k", k);
            json.put("d", d);
            // The header is added only to these top-level request objects, not to the nested
            // envelopes.
            appendTelegraphHeader(json);
            json.put("c", "au.com.melmeren.web.api.model.rules.RulesRequest");
        } catch (Exception ex) {
            logError("getJSONForRulesRequest(): " + ex.toString());
        }
        return json;
    }

    /**
     * Codes 0 to 4 map to AND, OR, XOR, NAND and NOR in that order; any other code returns null.
     */
    private Operator toCompositeOperator(final int i) {
        switch (i) {
            case 0:
                return Operator.AND;
            case 1:
                return Operator.OR;
            case 2:
                return Operator.XOR;
            case 3:
                return Operator.NAND;
            case 4:
                return Operator.NOR;
        }
        return null;
    }

    /**
     * Writes seven client values, pairing each getter's value by position with the key appended
     * after it; the receiver reads each value under that key name. A null argument returns an
     * empty object.
     */
    public JSONObject clientDataToJson(final RuleDetails clientData) {
        JSONObject json = new JSONObject();
        JSONObject d = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();
        try {
            v.put(clientData.getTitle());
            k.put("backLightStatus");
            v.put(clientData.getId());
            k.put("installationRef");
            v.put(clientData.getType());
            k.put("locationMethod");
            v.put(clientData.getName());
            k.put("batteryStatus");
            v.put(clientData.getMessage());
            k.put("deviceType");
            v.put(clientData.getData());
            k.put("osVersion");
            v.put(clientData.getDistance());
            k.put("speed");
            d.put("v", v);
            d.put("k", k);
            json.put("d", d);
            json.put("c", "au.com.melmeren.web.api.model.rules.ClientData");
        } catch (Exception ex) {
            logError("getJSONForClientData(): " + ex.toString());
        }
        return json;
    }

    /**
     * Writes the four keys parseLocation reads, nesting the point through pointToJson. The float
     * accuracies are written as numbers and come back through getDouble, so a round trip keeps the
     * float value.
     */
    public JSONObject locationToJson(final Location location) {
        JSONObject json = new JSONObject();
        JSONObject d = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();
        try {
            v.put(pointToJson(location.getPoint()));
            k.put("point");
            v.put(location.getAltitude());
            k.put("altitude");
            v.put(location.getAccuracy());
            k.put("accuracy");
            v.put(location.getAltitudeAccuracy());
            k.put("altitudeAccuracy");
            d.put("v", v);
            d.put("k", k);
            json.put("d", d);
            json.put("c", "au.com.melmeren.model.geo.Location");
        } catch (Exception ex) {
            logError("getJSONForLocation(): " + ex.toString());
        }
        return json;
    }

    /**
     * Dispatches by runtime type to the rules or data log builder and returns null for any other
     * request type.
     */
    public JSONObject requestToJson(final BaseRequest request) {
        JSONObject json = null;
        try {
            if (request instanceof RulesRequest) {
                json = rulesRequestToJson((RulesRequest) request);
            } else if (request instanceof DeviceDataLogRequest) {
                json = dataLogRequestToJson((DeviceDataLogRequest) request);
            } else {
                // A null request fails both instanceof tests and request.getClass() then throws a
                // NullPointerException, which the handler logs, so the result is null here as
                // well.
                throw new JSONException("unknown request " + request.getClass().getName());
            }
        } catch (Exception ex) {
            logError("getJSONForRequest(): " + ex.toString());
        }
        return json;
    }

    /**
     * Builds the data log request from credentials, version and the log entry, adding the same
     * header as the rules request; a nested failure yields an empty nested object, while a failure
     * here yields an object with no "d" or "c".
     */
    private JSONObject dataLogRequestToJson(DeviceDataLogRequest deviceDataLogRequest) {
        JSONObject json = new JSONObject();
        JSONObject d = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();
        try {
            v.put(credentialsToJson((Credentials) deviceDataLogRequest.getCredentials()));
            k.put("credentials");
            v.put(versionToJson(deviceDataLogRequest.getVersion()));
            k.put("version");
            v.put(remoteDeviceDataLogEntryToJson(deviceDataLogRequest.getEntry()));
            k.put("remoteDeviceDataLogEntry");

            d.put("v", v);
            d.put("k", k);
            json.put("d", d);
            appendTelegraphHeader(json);
            json.put("c", "au.com.melmeren.web.api.model.log.DataLogRequest");
        } catch (Exception ex) {
            logError("getJSONForDataLogRequest(): " + ex.toString());
        }
        return json;
    }

    /**
     * Writes sixteen entry fields, ending with the time stamp and a nested location from
     * locationToJson. Because "d" and "c" are put only after every value is in place, any failure
     * part way, such as a null time stamp, returns an empty object rather than a partial one.
     */
    private JSONObject remoteDeviceDataLogEntryToJson(RemoteDeviceDataLogEntry entry) {
        JSONObject json = new JSONObject();
        JSONObject d = new JSONObject();
        JSONArray v = new JSONArray();
        JSONArray k = new JSONArray();
        try {
            v.put(entry.getApiKey());
            k.put("apiKey");
            v.put(entry.getInstallationRef());
            k.put("installationRef");
            v.put(entry.getLocationMethod());
            k.put("locationMethod");
            v.put(entry.getBatteryStatus());
            k.put("batteryStatus");
            v.put(entry.getUserName());
            k.put("userName");
            v.put(entry.getBackLightStatus());
            k.put("backLightStatus");
            v.put(entry.getPlatform());
            k.put("platform");
            v.put(entry.getSpeed());
            k.put("speed");
            v.put(entry.getDeviceType());
            k.put("deviceType");
            v.put(entry.getOsVersion());
            k.put("osVersion");
            v.put(entry.getSdkVersion());
            k.put("sdkVersion");
            v.put(entry.getExceptionTraceLog());
            k.put("exceptionTraceLog");
            v.put(entry.getDebugLog());
            k.put("debugLog");
            v.put(entry.getPackageName());
            k.put("packageName");
            // The time stamp is sent as milliseconds since the epoch, the same form parseDateRange
            // reads back with new Date(long).
            v.put(entry.getTimeStamp().getTime());
            k.put("timeStamp");
            v.put(locationToJson(entry.getGeoLocation()));
            k.put("geoLocation");

            d.put("v", v);
            d.put("k", k);
            json.put("d", d);
            json.put("c", "au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry");
        } catch (Exception ex) {
            logError("getJSONForRemoteDeviceDataLogEntry(): " + ex.toString());
        }
        return json;
    }

    // Methods to handle internal referencing
    private void storeReference(Object object, JSONObject json) {
        // Registers the object under its "r" id; envelopes without "r" are not registered and
        // cannot be referred to later. put replaces an earlier entry, but the parsers call this
        // only after hasReference2 found the id absent.
        try {
            if (json.has("r")) {
                String referenceString = json.getString("r");
                references.put(referenceString, object);
            }
        } catch (Exception ex) {
            // do nothing, not a reference
        }
    }

    /**
     * Only records the message; parsing goes on, and the caller still gets an object back.
     */
    private void logError(String message) {
        errors.add(message);
    }
}
