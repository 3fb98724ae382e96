/*
 * Reads every stored geohash back as a Token holding its value and version. It queries the geohash
 * table through the helper's database.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.api.Handler2;
import com.calravik.retail.android.internal.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class GeohashStore implements Handler2 {
    public final DatabaseHelper helper;

    public GeohashStore(DatabaseHelper helper) {
        this.helper = helper;
    }

    public final Collection<Token> getGeohashes() {
        SQLiteDatabase db = helper.getDatabase();
        String tokenProjection[] = {
                "value",
                "version"
        };
        
        try (Cursor tokenCursor = db.query("geohash", tokenProjection, null, null,
                null, null, null)) {
            // An empty table returns a shared immutable empty list. Otherwise the do-while reads
            // the row that moveToFirst already selected, then each later row. The order is
            // whatever SQLite returns, since there is no ORDER BY.
            if (!tokenCursor.moveToFirst()) {
                return Collections.emptyList();
            }
            List<Token> geoHashes = new ArrayList<>();
            do {
                Token token = new Token(tokenCursor.getString(0), tokenCursor.getLong(1));
                geoHashes.add(token);
            } while (tokenCursor.moveToNext());
            return geoHashes;
        }
    }
}
