/*
 * Builds comma-separated "?" lists for SQL parameters: placeholders(3) gives "?, ?, ?", and zero
 * or a negative count gives "". replacePlaceholders puts such a list in place of every PARAMETERS
 * token in the SQL.
 */
package com.calravik.retail.android.internal.database;

public final class SqlPlaceholders {

    public static String replacePlaceholders(String sql, int numberOfValues) {
        return sql.replace("PARAMETERS", placeholders(numberOfValues));
    }

    public static String placeholders(int count) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                b.append(", ");
            }
            b.append('?');
        }
        return b.toString();
    }
}
