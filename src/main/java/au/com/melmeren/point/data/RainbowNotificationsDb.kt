/*
 * Holds the app's Room database, schema version 2, with tables for notifications, trigger events,
 * pending fences and beacons, and app and device state. Callers reach it through getDatabase,
 * which builds a single shared instance on first use under double-checked locking and runs
 * ClearDbOnVersionChange on it at that point. Data access goes through the one DAO it exposes, and
 * a hand-written migration rebuilds app_state when upgrading from version 1.
 */
package au.com.melmeren.point.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import au.com.melmeren.point.data.dbmodel.AppInfoEntity
import au.com.melmeren.point.data.dbmodel.AppStateEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity
import au.com.melmeren.point.net.engine.ClearDbOnVersionChange

/**
 * Raising version needs a migration from the previous one, otherwise
 * fallbackToDestructiveMigration drops all tables.
 */
@Database(
    entities = [NotificationEventEntity::class, LifecycleNotificationEventEntity::class, FenceEnteredEntity::class,
        BeaconDetectedEntity::class, BeaconLostEntity::class, LifecycleEventEntity::class, LocationDetailsEntity::class,
        FenceExitedEntity::class, PendingFenceEntity::class, PendingBeaconEntity::class, AppInfoEntity::class,
        AppStateEntity::class, DeviceInfoEntity::class, ZoneInfoEntity::class],
    version = 2,
    exportSchema = false
)
abstract class RainbowNotificationsDb : RoomDatabase() {

    abstract fun appStateDao(): BasePointDao

    /**
     * Clears through the shared companion instance rather than this object, so it does nothing if
     * getDatabase has not set it.
     */
    fun clearAllData() {
        instance?.clearAllTables()
    }

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unsynchronised first read in
         * getDatabase.
         */
        @Volatile
        private var instance: RainbowNotificationsDb? = null

        /**
         * Migration from version 1 to 2.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Because ALTER TABLE in SQLite cannot change a primary key, the table is rebuilt;
            // foregroundServiceEnabled is not copied and takes its default 0 in every migrated
            // row.
            override fun migrate(database: SupportSQLiteDatabase) {
                // 1. Create a new table with appStateId as the primary key
                database.execSQL(
                    """CREATE TABLE app_state2(correspondingTriggerId INTEGER NOT NULL, 
            locationPermission TEXT NOT NULL, batteryLevel INTEGER NOT NULL, lastRuleUpdate INTEGER, 
viewState TEXT NOT NULL, appStateId INTEGER NOT NULL, foregroundServiceEnabled INTEGER NOT NULL DEFAULT 0,
PRIMARY KEY (appStateId))
        """.trimIndent()
                )

                // 2. Copy the data from the old table to the new table
                database.execSQL(
                    """INSERT INTO app_state2 (correspondingTriggerId, locationPermission, batteryLevel, lastRuleUpdate, viewState, appStateId) 
            SELECT correspondingTriggerId, locationPermission, batteryLevel, lastRuleUpdate, viewState, appStateId 
FROM app_state
        """.trimIndent()
                )

                // 3. Remove the old table
                database.execSQL("DROP TABLE app_state")

                // 4. Change the table name
                database.execSQL("ALTER TABLE app_state2 RENAME TO app_state")
            }
        }

        private fun buildDatabase(context: Context): RainbowNotificationsDb {
            return Room.databaseBuilder(
                context,
                RainbowNotificationsDb::class.java,
                "rainbow_notifications_db"
            ).addMigrations(MIGRATION_1_2).fallbackToDestructiveMigration()
                .build()
        }

        @JvmStatic
        fun getDatabase(context: Context): RainbowNotificationsDb {
            // The second null check inside synchronized stops two threads that both saw null from
            // building two databases.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also {
                    instance = it
                    // Runs only on first build in this process, right after the instance is
                    // published.
                    ClearDbOnVersionChange(context, it).clearDb()
                }
            }
        }
    }
}
