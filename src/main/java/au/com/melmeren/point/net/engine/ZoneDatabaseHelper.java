package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables that ZoneDatabase reads and writes: zones disabled by the app, zones in their
 * minimum retrigger time with the time they were crossed, and the installation id.
 */
class ZoneDatabaseHelper extends SQLiteOpenHelper {

    ZoneDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS table_disabled_zones (zone_id TEXT PRIMARY KEY)");
        // zone_id is the key, so ZoneDatabase.saveMrtZone's replace overwrites the time of a zone.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_mrt_zones (zone_id TEXT PRIMARY KEY, time_crossed INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS table_bluedotid (bluedotid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS table_disabled_zones");
        db.execSQL("DROP TABLE IF EXISTS table_mrt_zones");
        db.execSQL("DROP TABLE IF EXISTS table_bluedotid");
        onCreate(db);
    }
}
