/*
 * Static helpers that render null-tolerant text for collections, maps, options and objects, and
 * that turn null or empty strings into None.
 */
package com.calravik.retail.android.internal.helpers;

import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;
import java.util.Map;

public final class Formatting {

    /**
     * Returns true if 'string' is null or equal to the empty string "", otherwise false.
     */
    public static boolean isBlank(final String string) {
        // Whitespace is not blank: " " returns false.
        return string == null || "".equals(string);
    }

    /**
     * Elements are joined by "," with no space, e.g. [1,2,3]. An empty collection gives "[]".
     */
    public static String formatCollection(final Collection<?> c) {
        if (c == null) return "(null)";

        boolean first = true;
        final StringBuilder ret = new StringBuilder();
        ret.append('[');
        for (final Object o : c) {
            if (first)
                first = false;
            else
                ret.append(",");
            ret.append(o);
        }
        ret.append(']');

        return ret.toString();
    }

    /**
     * Entries are joined by ", " in the map's iteration order, e.g. {a: 1, b: 2}.
     */
    public static String formatMap(final Map<?, ?> m) {
        if (m == null) return "(null)";

        boolean first = true;
        final StringBuilder ret = new StringBuilder();
        ret.append('{');
        for (final Map.Entry<?, ?> o : m.entrySet()) {
            if (first)
                first = false;
            else
                ret.append(", ");
            ret.append(o.getKey()).append(": ").append(o.getValue());
        }
        ret.append('}');

        return ret.toString();
    }

    /**
     * opt must not be null; only the Option itself being empty gives "(undefined)".
     */
    public static String formatOption(Option<?> opt) {
        if (opt.isEmpty()) {
          return "(undefined)";
        } else {
          return opt.get().toString();
        }
    }

    public static Option<String> optionalString(final String str) {
        return isBlank(str) ? None.getInstance() : new Some<>(str);
    }

    public static String formatObject(Object o) {
        // Gives "null", while the collection and map helpers give "(null)" for a null argument.
        return o != null ? o.toString() : "null";
    }
}
