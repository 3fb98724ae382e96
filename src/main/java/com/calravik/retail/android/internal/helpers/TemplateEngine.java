/*
 * Fills {placeholder} markers in a template string from geofence data and two lookup maps.
 */
package com.calravik.retail.android.internal.helpers;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Internal class, requires public visibility
@SuppressWarnings("WeakerAccess")
public final class TemplateEngine {

    // Matches placeholders such as {name}: letters, digits, '-' or '_' between braces, case-insensitive
    public static Pattern placeholderPattern = Pattern.compile("(?i)\\{([a-z\\-_0-9]+)\\}");

    /**
     * A null template gives "". Example: "Hi {Name} at {geofenceLabel}" with values {"name":
     * "Ann"} and label "Mall" gives "Hi Ann at Mall".
     */
    public static String fillPlaceholders(String template, String geofenceId, String geofenceLabel,
                                        Map<String, String> contentSnapshot, Map<String, String> values) {
        if (template == null) {
            return "";
        }

        Matcher matcher = placeholderPattern.matcher(template);
        StringBuffer stringBuffer = new StringBuffer(template.length());

        while (matcher.find()) {
            // Lowercased before every lookup, so map keys must be lowercase to match.
            String placeholder = matcher.group(1).toLowerCase();
            String replacement;

            // beaconid and beaconlabel are aliases of the geofence fields.
            if ("geofenceid".equals(placeholder) || "beaconid".equals(placeholder)) {
                replacement = geofenceId;
            } else if ("geofencelabel".equals(placeholder) || "beaconlabel".equals(placeholder)) {
                replacement = geofenceLabel;
            } else {
                // values wins over contentSnapshot; a key in values with a null value is still
                // chosen and is not passed on to contentSnapshot.
                if (values.containsKey(placeholder)) {
                    replacement = values.get(placeholder);
                } else {
                    replacement = contentSnapshot.get(placeholder);
                    if (replacement == null) {
                        // An unknown placeholder is left as it was written, braces included, such
                        // as "{unknown}".
                        replacement = matcher.group();
                    }
                }
            }

            // quoteReplacement stops '$' or '\' in a replacement from being read as group
            // references.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }
}
