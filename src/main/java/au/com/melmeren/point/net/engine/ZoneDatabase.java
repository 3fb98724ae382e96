/*
 * Process-wide store, backed by the SQLite file bluedot.db, for disabled zone ids, crossing times
 * of mrt zones and a single installation id. The constructor opens the database in write-ahead-log
 * mode; if the disk is full, the database stays null and a local broadcast carries a DiskFullError
 * instead. Every method tolerates a missing database by returning an empty, zero, null or false
 * result, and most failures are swallowed the same way. Only addDisabledZone and saveMrtZone
 * report a failed write, an insert result of -1, by throwing StoreException.
 */
package au.com.melmeren.point.net.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.melmeren.point.DiskFullError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class ZoneDatabase {


    /**
     * Monitor for the locked methods; Java monitors are reentrant, so addDisabledZone can call
     * isZoneDisabled while already holding it, and the check and the insert cannot interleave with
     * another locked call.
     */
    private Object lock=new Object();
    private SQLiteDatabase database;
    static ZoneDatabase instance;
    /**
     * Row id from the latest insert or replace by addDisabledZone or saveMrtZone, narrowed to int;
     * -1 means the write failed. Being static, it is shared by the class rather than held per
     * instance.
     */
    private static int lastInsertResult;
    private ZoneDatabase(Context ctx){
        try{
            database = new ZoneDatabaseHelper(ctx, "bluedot.db", null, Constants.DATABASE_VERSION).getWritableDatabase();
            if (database != null) {
                // Write-ahead logging lets readers proceed while a write is in progress.
                database.enableWriteAheadLogging();
            }
        }catch(SQLiteFullException exception){
            // On a full disk the field stays null; receivers registered for the
            // bluedot_point_service_error action get the error under the bluedot_error extra.
            DiskFullError diskFullError = new DiskFullError();

            Intent serviceErrorIntent = new Intent("bluedot_point_service_error");
            serviceErrorIntent.putExtra("bluedot_error", diskFullError);

            LocalBroadcastManager.getInstance(ctx).sendBroadcast(serviceErrorIntent);
        }
    }

    /**
     * Lazily creates the single instance under the class lock; the context is used only on the
     * first call. An instance whose database failed to open is still cached and returned on later
     * calls.
     */
    public static ZoneDatabase getInstance(Context ctx) {
        synchronized (ZoneDatabase.class) {
            if (instance == null) {
                instance = new ZoneDatabase(ctx);
            }
            return instance;
        }
    }

    /**
     * Returns each zone_id in table_disabled_zones in cursor order; an empty list when there is no
     * database, no rows or a query error.
     */
    ArrayList<String> getDisabledZones(){
        ArrayList<String> disabledZones=new ArrayList<>();
        synchronized (lock){
            Cursor c=null;
            try {
                if (database!=null) {
                    c = database.rawQuery("SELECT * FROM table_disabled_zones", null);
                    if (c != null && c.getCount() > 0) {
                        // The do-while reads the current row before advancing, so the cursor must
                        // first sit on row one.
                        if (c.moveToFirst()) {
                            do {
                                String value = c.getString(c.getColumnIndex("zone_id"));
                                disabledZones.add(value);
                            } while (c.moveToNext());
                        }
                    }
                }
            }catch (Exception ignore){

            }finally {
                // Closing in finally releases the cursor even when a read throws.
                if(c!=null){
                    c.close();
                }
            }
            return disabledZones;
        }
    }

    /**
     * Maps each zone_id to its time_crossed value in cursor order; if a zone_id repeats, the later
     * row's time wins. On an error the stack trace is printed and the rows read so far are
     * returned.
     */
    Map<String, Long> getMrtZones(){
        Map<String, Long> mrtZones=new LinkedHashMap<>();
        Cursor c = null;
        try{
            if(database!=null){
                c=database.rawQuery("SELECT * FROM table_mrt_zones", null);
                if(c!=null && c.getCount()>0){
                    if(c.moveToFirst()){
                        do{
                            String zoneId=c.getString(c.getColumnIndex("zone_id"));
                            long time_crossed=c.getLong(c.getColumnIndex("time_crossed"));
                            mrtZones.put(zoneId, time_crossed);
                        }while(c.moveToNext());
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            if(c!=null){
                c.close();
            }
        }
        return mrtZones;
    }

    /**
     * Adds a new row on each call without removing earlier ones; errors and a closed or missing
     * database are ignored.
     */
    public void saveBluedotId(String uid) {
        synchronized (lock) {
            ContentValues cv = new ContentValues();
            cv.put("bluedotid", uid);
            try {
                if (database != null && database.isOpen())
                    database.insert("table_bluedotid", null, cv);
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Skips the insert when the zone is already listed, so repeated calls leave one row. A missing
     * or closed database is a silent no-op, while an insert returning -1 raises StoreException.
     */
    void addDisabledZone(String zoneID) throws StoreException{
        synchronized (lock){
            if(isZoneDisabled(zoneID)){
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put("zone_id", zoneID);
            if(database!=null && database.isOpen()){
                lastInsertResult=(int)database.insert("table_disabled_zones", null, cv);
                if(lastInsertResult==-1){
                    throw new StoreException("Unable to store data");
                }
            }
        }
    }

    /**
     * Returns bluedotid from the first row the query yields, or null when the table is empty, the
     * database is missing or the read fails.
     */
    public String getBluedotId() {
        synchronized (lock) {


            String uid = null;
            Cursor c = null;
            try {
                if (database != null) {
                    c = database.rawQuery("SELECT * FROM table_bluedotid", null);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        uid = c.getString(c.getColumnIndex("bluedotid"));
                    }
                }
            } catch (Exception ignore) {

            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return uid;
        }

    }

    /**
     * Deletes every disabled zone and returns how many rows went; 0 on a missing, closed or
     * failing database.
     */
    int clearDisabledZones(){
        synchronized (lock){
            int numberOfRows=0;
            try{
                if(database!=null && database.isOpen()){
                    numberOfRows = database.delete("table_disabled_zones", null, null);
                }
            }catch(Exception ignore){

            }
            return numberOfRows;
        }
    }

    /**
     * Same contract as clearDisabledZones, applied to table_mrt_zones.
     */
    int clearMrtZones(){
        int numberOfRows=0;
        try{
            if(database!=null && database.isOpen()){
                numberOfRows = database.delete("table_mrt_zones", null, null);
            }
        }catch(Exception ignore){
        }
        return numberOfRows;
    }

    /**
     * Replaces the stored installation id, or stores it when there is none. False when there is no
     * open database or the write fails.
     */
    boolean updateBluedotId(String uid) {
        synchronized (lock) {
            ContentValues cv = new ContentValues();
            cv.put("bluedotid", uid);
            try {
                if (database != null && database.isOpen()) {
                    // A null where clause rewrites every row; only when no row exists is a first
                    // row inserted, e.g. an empty table makes update return 0, then insert runs
                    // and the result is true unless insert returns -1.
                    if (database.update("table_bluedotid", cv, null, null) > 0) {
                        return true;
                    }
                    return database.insert("table_bluedotid", null, cv) != -1;
                }
            } catch (Exception ignore) {
            }
            return false;
        }
    }

    /**
     * Returns the number of rows deleted for that id: 0 when it was not listed or the database is
     * unavailable.
     */
    int removeDisabledZone(String zoneId){
        synchronized (lock){
            int numberOfRows=0;
            try{
                if(database!=null && database.isOpen()){
                    numberOfRows = database.delete("table_disabled_zones", "zone_id = ?", new String[]{zoneId});
                }
            }catch(Exception ignore){
            }
            return numberOfRows;
        }
    }

    /**
     * True when at least one row holds this zone_id. With no database the query call throws inside
     * the try, and the result stays false.
     */
    boolean isZoneDisabled(String zone){
        synchronized (lock){
            boolean isZoneSaved=false;
            Cursor c = null;
            try{
                c=database.rawQuery("SELECT * FROM table_disabled_zones WHERE zone_id=?", new String[]{zone});
                if(c!=null && c.getCount()>0){
                    isZoneSaved=true;
                }
            }catch(Exception e){
            }finally {
                if(c!=null){
                    c.close();
                }
            }
            return isZoneSaved;
        }
    }

    /**
     * Returns rows deleted for the id, 0 when none match or the database is unavailable.
     */
    int removeMrtZone(String zoneId){
        int numberOfRows=0;
        try{
            if(database!=null && database.isOpen()){
                numberOfRows = database.delete("table_mrt_zones", "zone_id = ?", new String[]{zoneId});
            }
        }catch(Exception ignore){
        }
        return numberOfRows;
    }

    /**
     * The row is built outside the lock since it is local. replace performs INSERT OR REPLACE, so
     * a row that clashes with a unique constraint is overwritten instead of rejected; -1 raises
     * StoreException, and a missing database is a silent no-op.
     */
    void saveMrtZone(String zoneId, long timeCrossed) throws StoreException{
        ContentValues cv = new ContentValues();
        cv.put("zone_id", zoneId);
        cv.put("time_crossed", timeCrossed);
        synchronized (lock){
            if(database!=null && database.isOpen()){
                lastInsertResult=(int)database.replace("table_mrt_zones", null, cv);
                if(lastInsertResult==-1){
                    throw new StoreException("Unable to store mrt data");
                }
            }
        }
    }
}
