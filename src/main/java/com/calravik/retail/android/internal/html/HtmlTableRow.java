/*
 * Formats one key/value pair as an HTML table row, escaping the value but not the key.
 */
package com.calravik.retail.android.internal.html;

import android.text.Html;

import java.util.Locale;

public final class HtmlTableRow {
    public static String formatRow(String key, Object value) {
        // A null value yields an empty cell.
        final String string = (value != null) ? value.toString() : "";
        // Locale.US keeps the output independent of the device locale; for example, key "id" and
        // value "a<b" give <th>id:</th> and <td>a&lt;b</td>.
        return String.format(Locale.US, "" +
            "<tr>\n"+
            "      <th>%1$s:</th>\n" +
            "      <td>%2$s</td>\n" +
            "    </tr>", key, Html.escapeHtml(string));
    }
}
