/*
 * Implements RainbowNotificationsDb on SQLite through Room. It builds an open helper whose
 * delegate creates, drops and checks fourteen tables at schema version 2, registers those tables
 * with the invalidation tracker, empties them on request and lazily builds a single PointDao.
 * RoomOpenHelper drives the delegate as the file opens: createAllTables and then onCreate for a
 * new file, identity-hash checks and onValidateSchema around migrations, and onOpen on each open.
 * Validation rebuilds the expected TableInfo for every table and compares it with what SQLite
 * reports, stopping at the first mismatch. State shared with RoomDatabase is the mDatabase and
 * mCallbacks fields, plus this class's volatile DAO reference.
 */
package au.com.melmeren.point.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation for {@link RainbowNotificationsDb}, found by Room.databaseBuilder
 * under the name RainbowNotificationsDb_Impl. It creates and checks the schema of the entities
 * listed in the @Database annotation, at version 2.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RainbowNotificationsDb_Impl extends RainbowNotificationsDb {
  // Holds the DAO after its first creation. It is volatile so that a value written inside the
  // synchronized block in appStateDao is seen by the unsynchronized first read on other threads.
  private volatile BasePointDao _pointDao;

  // Called by RoomDatabase during init with the builder's configuration. It only assembles the
  // helper; the SQLite file is opened later, the first time a readable or writable database is
  // requested, and that is when the delegate callbacks below run.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 2 passed to Delegate is the schema version. RoomOpenHelper compares it with the version
    // stored in the file to decide between creating, migrating or just opening, and it compares
    // the identity hash given at the end of this call with the one stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      // Runs on a new file, and after dropAllTables during a destructive migration. Every
      // statement uses IF NOT EXISTS, so running it against a file that already has some of these
      // tables does not fail on those tables.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // AUTOINCREMENT makes SQLite hand out notificationId values that are never reused, even
        // after rows are deleted. Other tables refer to these ids through their
        // correspondingNotificationId columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notification_event_entity` (`notificationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `triggerChainId` TEXT NOT NULL, `notificationType` TEXT NOT NULL, `installRef` TEXT NOT NULL, `projectId` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `submissionTime` INTEGER NOT NULL)");
        // Has the same columns as notification_event_entity except that triggerChainId is replaced
        // by lifecycleId, so the two kinds of notification keep separate id sequences.
        db.execSQL("CREATE TABLE IF NOT EXISTS `lifecycle_notification_event_entity` (`notificationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `notificationType` TEXT NOT NULL, `installRef` TEXT NOT NULL, `projectId` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `submissionTime` INTEGER NOT NULL, `lifecycleId` TEXT NOT NULL)");
        // triggerId is a plain primary key without AUTOINCREMENT, so two rows with the same
        // triggerId collide on the key. correspondingNotificationId carries no FOREIGN KEY
        // constraint, so deleting a notification does not cascade here at the SQL level.
        db.execSQL("CREATE TABLE IF NOT EXISTS `event_fence_entered` (`correspondingNotificationId` INTEGER NOT NULL, `fenceId` TEXT NOT NULL, `fenceName` TEXT NOT NULL, `eventTime` INTEGER NOT NULL, `localEventTime` TEXT NOT NULL, `triggerId` INTEGER NOT NULL, PRIMARY KEY(`triggerId`))");
        // Non-unique index so that lookups of event rows by their notification id avoid a full
        // table scan. Several events may share one notification id.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_event_fence_entered_correspondingNotificationId` ON `event_fence_entered` (`correspondingNotificationId`)");
        // Unlike the other event tables, event_beacon_detected gets no index on
        // correspondingNotificationId, and the validation below expects none either.
        db.execSQL("CREATE TABLE IF NOT EXISTS `event_beacon_detected` (`correspondingNotificationId` INTEGER NOT NULL, `beaconId` TEXT NOT NULL, `beaconName` TEXT NOT NULL, `proximity` TEXT NOT NULL, `eventTime` INTEGER NOT NULL, `localEventTime` TEXT NOT NULL, `triggerId` INTEGER NOT NULL, PRIMARY KEY(`triggerId`))");
        // Extends the beacon-detected columns with dwellTime, stored as INTEGER NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `event_beacon_lost` (`correspondingNotificationId` INTEGER NOT NULL, `beaconId` TEXT NOT NULL, `beaconName` TEXT NOT NULL, `proximity` TEXT NOT NULL, `dwellTime` INTEGER NOT NULL, `eventTime` INTEGER NOT NULL, `localEventTime` TEXT NOT NULL, `triggerId` INTEGER NOT NULL, PRIMARY KEY(`triggerId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_event_beacon_lost_correspondingNotificationId` ON `event_beacon_lost` (`correspondingNotificationId`)");
        // eventType is stored as TEXT. The index created next lets lifecycle events be found by
        // their notification id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `event_lifecycle` (`eventType` TEXT NOT NULL, `correspondingNotificationId` INTEGER NOT NULL, `eventTime` INTEGER NOT NULL, `localEventTime` TEXT NOT NULL, `triggerId` INTEGER NOT NULL, PRIMARY KEY(`triggerId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_event_lifecycle_correspondingNotificationId` ON `event_lifecycle` (`correspondingNotificationId`)");
        // Links to event rows through correspondingTriggerId rather than through a notification
        // id. altitude, verticalAccuracy, bearing and speed are the only columns here without NOT
        // NULL, so a location may omit them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`locationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `correspondingTriggerId` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `horizontalAccuracy` REAL NOT NULL, `time` INTEGER NOT NULL, `altitude` REAL, `verticalAccuracy` REAL, `bearing` REAL, `speed` REAL)");
        // Adds distance, distanceRequired (REAL) and dwellTime (INTEGER) to the fence-entered
        // columns, and is indexed by notification id in the same way.
        db.execSQL("CREATE TABLE IF NOT EXISTS `event_fence_exited` (`correspondingNotificationId` INTEGER NOT NULL, `fenceId` TEXT NOT NULL, `fenceName` TEXT NOT NULL, `distance` REAL NOT NULL, `distanceRequired` REAL NOT NULL, `dwellTime` INTEGER NOT NULL, `eventTime` INTEGER NOT NULL, `localEventTime` TEXT NOT NULL, `triggerId` INTEGER NOT NULL, PRIMARY KEY(`triggerId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_event_fence_exited_correspondingNotificationId` ON `event_fence_exited` (`correspondingNotificationId`)");
        // eventId is the primary key, and spatialObject is held as a single TEXT value.
        // pending_beacon, created next, has the identical shape but is kept in its own table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_fence` (`triggerChainId` TEXT NOT NULL, `spatialObject` TEXT NOT NULL, `eventId` INTEGER NOT NULL, PRIMARY KEY(`eventId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_beacon` (`triggerChainId` TEXT NOT NULL, `spatialObject` TEXT NOT NULL, `eventId` INTEGER NOT NULL, PRIMARY KEY(`eventId`))");
        // minSdkVersion and compileSdkVersion are the nullable columns; all the other app details
        // must be present.
        db.execSQL("CREATE TABLE IF NOT EXISTS `app_info` (`appInfoId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `correspondingNotificationId` INTEGER NOT NULL, `customerApplicationId` TEXT NOT NULL, `appBuildVersion` TEXT NOT NULL, `customEventMetaData` TEXT NOT NULL, `minSdkVersion` TEXT, `compileSdkVersion` TEXT, `targetSdkVersion` TEXT NOT NULL, `sdkVersion` TEXT NOT NULL)");
        // foregroundServiceEnabled is stored as INTEGER because SQLite has no boolean type.
        // lastRuleUpdate may be NULL, and the row is tied to an event through
        // correspondingTriggerId.
        db.execSQL("CREATE TABLE IF NOT EXISTS `app_state` (`appStateId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `correspondingTriggerId` INTEGER NOT NULL, `locationPermission` TEXT NOT NULL, `batteryLevel` INTEGER NOT NULL, `lastRuleUpdate` INTEGER, `viewState` TEXT NOT NULL, `foregroundServiceEnabled` INTEGER NOT NULL)");
        // Carries the one index in the metadata tables, on correspondingNotificationId. app_info,
        // app_state and zone_info have none.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_info` (`deviceInfoId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `correspondingNotificationId` INTEGER NOT NULL, `os` TEXT NOT NULL, `osVersion` TEXT NOT NULL, `deviceType` TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_info_correspondingNotificationId` ON `device_info` (`correspondingNotificationId`)");
        // zoneId is the auto-incrementing key. The separate id column is TEXT and is not a key, so
        // it may repeat across rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `zone_info` (`zoneId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `correspondingNotificationId` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `customData` TEXT NOT NULL)");
        // Room's bookkeeping table. Room reads the stored identity hash from it on open to detect
        // a schema that differs from this class's.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed row id overwrites the previous hash instead of adding a
        // second row, so recreating the tables after a destructive drop leaves exactly one
        // identity row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f607beef4a3d31c5f9a92f85b66d770d')");
      }

      // Used for destructive migration. It drops the fourteen entity tables but leaves
      // room_master_table in place; createAllTables then refreshes that table's row.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `notification_event_entity`");
        db.execSQL("DROP TABLE IF EXISTS `lifecycle_notification_event_entity`");
        db.execSQL("DROP TABLE IF EXISTS `event_fence_entered`");
        db.execSQL("DROP TABLE IF EXISTS `event_beacon_detected`");
        db.execSQL("DROP TABLE IF EXISTS `event_beacon_lost`");
        db.execSQL("DROP TABLE IF EXISTS `event_lifecycle`");
        db.execSQL("DROP TABLE IF EXISTS `location`");
        db.execSQL("DROP TABLE IF EXISTS `event_fence_exited`");
        db.execSQL("DROP TABLE IF EXISTS `pending_fence`");
        db.execSQL("DROP TABLE IF EXISTS `pending_beacon`");
        db.execSQL("DROP TABLE IF EXISTS `app_info`");
        db.execSQL("DROP TABLE IF EXISTS `app_state`");
        db.execSQL("DROP TABLE IF EXISTS `device_info`");
        db.execSQL("DROP TABLE IF EXISTS `zone_info`");
        // Reads mCallbacks into a local once, so the null check and the loop both see the same
        // list. The list is null when no callbacks were added to the builder.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after the tables exist and the identity row is written, so callbacks that seed data
      // can already insert into any table.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, including the first one.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the connection before the tracker is set up and before any callback runs. Without
        // this, RoomDatabase would have no database to run queries or transactions on.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes any full-text-search sync triggers before migrations change tables, so that
      // triggers do not fire against tables being altered.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty: with no full-text-search tables in this schema, there are no triggers to
      // restore after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Describes every table as the entities expect it and compares that with the live schema. It
      // returns false at the first mismatch, and RoomOpenHelper reports such a result as an error
      // carrying the message built here.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The capacity passed to HashMap equals the table's column count. Each Column records its
        // name, declared type, whether it is NOT NULL, its position in the primary key (0 means
        // not part of the key), and its default value (null here).
        final HashMap<String, TableInfo.Column> _columnsNotificationEventEntity = new HashMap<String, TableInfo.Column>(7);
        // For example, notificationId is INTEGER, NOT NULL and key position 1, which matches
        // INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL in createAllTables. A column without NOT NULL
        // in the SQL would need false in the third argument.
        _columnsNotificationEventEntity.put("notificationId", new TableInfo.Column("notificationId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationEventEntity.put("triggerChainId", new TableInfo.Column("triggerChainId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationEventEntity.put("notificationType", new TableInfo.Column("notificationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationEventEntity.put("installRef", new TableInfo.Column("installRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationEventEntity.put("projectId", new TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationEventEntity.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationEventEntity.put("submissionTime", new TableInfo.Column("submissionTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty because none of the CREATE statements declare foreign keys or
        // indices for this table. An index added only to the SQL would make validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationEventEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotificationEventEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotificationEventEntity = new TableInfo("notification_event_entity", _columnsNotificationEventEntity, _foreignKeysNotificationEventEntity, _indicesNotificationEventEntity);
        // Reads the actual columns, foreign keys and indices of the named table from SQLite. A
        // missing table reads back with no columns and so never equals the expected info.
        final TableInfo _existingNotificationEventEntity = TableInfo.read(db, "notification_event_entity");
        // TableInfo equality compares the table name, the columns (name, type affinity,
        // nullability, key position, default), the foreign keys and, when both sides list them,
        // the indices.
        if (!_infoNotificationEventEntity.equals(_existingNotificationEventEntity)) {
          // The message names the table and its entity class and prints both descriptions, so a
          // failed migration shows exactly which column or index differs.
          return new RoomOpenHelper.ValidationResult(false, "notification_event_entity(au.com.melmeren.point.data.dbmodel.NotificationEventEntity).\n"
                  + " Expected:\n" + _infoNotificationEventEntity + "\n"
                  + " Found:\n" + _existingNotificationEventEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsLifecycleNotificationEventEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsLifecycleNotificationEventEntity.put("notificationId", new TableInfo.Column("notificationId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLifecycleNotificationEventEntity.put("notificationType", new TableInfo.Column("notificationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLifecycleNotificationEventEntity.put("installRef", new TableInfo.Column("installRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLifecycleNotificationEventEntity.put("projectId", new TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLifecycleNotificationEventEntity.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLifecycleNotificationEventEntity.put("submissionTime", new TableInfo.Column("submissionTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLifecycleNotificationEventEntity.put("lifecycleId", new TableInfo.Column("lifecycleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLifecycleNotificationEventEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLifecycleNotificationEventEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLifecycleNotificationEventEntity = new TableInfo("lifecycle_notification_event_entity", _columnsLifecycleNotificationEventEntity, _foreignKeysLifecycleNotificationEventEntity, _indicesLifecycleNotificationEventEntity);
        final TableInfo _existingLifecycleNotificationEventEntity = TableInfo.read(db, "lifecycle_notification_event_entity");
        if (!_infoLifecycleNotificationEventEntity.equals(_existingLifecycleNotificationEventEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "lifecycle_notification_event_entity(au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity).\n"
                  + " Expected:\n" + _infoLifecycleNotificationEventEntity + "\n"
                  + " Found:\n" + _existingLifecycleNotificationEventEntity);
        }
        // Six columns, matching the six in the CREATE statement for event_fence_entered, in which
        // triggerId is the only key column.
        final HashMap<String, TableInfo.Column> _columnsEventFenceEntered = new HashMap<String, TableInfo.Column>(6);
        _columnsEventFenceEntered.put("correspondingNotificationId", new TableInfo.Column("correspondingNotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceEntered.put("fenceId", new TableInfo.Column("fenceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceEntered.put("fenceName", new TableInfo.Column("fenceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceEntered.put("eventTime", new TableInfo.Column("eventTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceEntered.put("localEventTime", new TableInfo.Column("localEventTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Key position 1 marks triggerId as the first and only primary-key column, matching
        // PRIMARY KEY(`triggerId`) in the table definition.
        _columnsEventFenceEntered.put("triggerId", new TableInfo.Column("triggerId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventFenceEntered = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventFenceEntered = new HashSet<TableInfo.Index>(1);
        // Expects a non-unique index on correspondingNotificationId in ascending order, under the
        // exact name created in createAllTables. Renaming either one alone breaks validation.
        _indicesEventFenceEntered.add(new TableInfo.Index("index_event_fence_entered_correspondingNotificationId", false, Arrays.asList("correspondingNotificationId"), Arrays.asList("ASC")));
        final TableInfo _infoEventFenceEntered = new TableInfo("event_fence_entered", _columnsEventFenceEntered, _foreignKeysEventFenceEntered, _indicesEventFenceEntered);
        final TableInfo _existingEventFenceEntered = TableInfo.read(db, "event_fence_entered");
        if (!_infoEventFenceEntered.equals(_existingEventFenceEntered)) {
          return new RoomOpenHelper.ValidationResult(false, "event_fence_entered(au.com.melmeren.point.data.dbmodel.FenceEnteredEntity).\n"
                  + " Expected:\n" + _infoEventFenceEntered + "\n"
                  + " Found:\n" + _existingEventFenceEntered);
        }
        // The index set is empty here, matching the absence of a CREATE INDEX statement for
        // event_beacon_detected.
        final HashMap<String, TableInfo.Column> _columnsEventBeaconDetected = new HashMap<String, TableInfo.Column>(7);
        _columnsEventBeaconDetected.put("correspondingNotificationId", new TableInfo.Column("correspondingNotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconDetected.put("beaconId", new TableInfo.Column("beaconId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconDetected.put("beaconName", new TableInfo.Column("beaconName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconDetected.put("proximity", new TableInfo.Column("proximity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconDetected.put("eventTime", new TableInfo.Column("eventTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconDetected.put("localEventTime", new TableInfo.Column("localEventTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconDetected.put("triggerId", new TableInfo.Column("triggerId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventBeaconDetected = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventBeaconDetected = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventBeaconDetected = new TableInfo("event_beacon_detected", _columnsEventBeaconDetected, _foreignKeysEventBeaconDetected, _indicesEventBeaconDetected);
        final TableInfo _existingEventBeaconDetected = TableInfo.read(db, "event_beacon_detected");
        if (!_infoEventBeaconDetected.equals(_existingEventBeaconDetected)) {
          return new RoomOpenHelper.ValidationResult(false, "event_beacon_detected(au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity).\n"
                  + " Expected:\n" + _infoEventBeaconDetected + "\n"
                  + " Found:\n" + _existingEventBeaconDetected);
        }
        // Eight columns, dwellTime included, plus the notification-id index created for
        // event_beacon_lost.
        final HashMap<String, TableInfo.Column> _columnsEventBeaconLost = new HashMap<String, TableInfo.Column>(8);
        _columnsEventBeaconLost.put("correspondingNotificationId", new TableInfo.Column("correspondingNotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconLost.put("beaconId", new TableInfo.Column("beaconId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconLost.put("beaconName", new TableInfo.Column("beaconName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconLost.put("proximity", new TableInfo.Column("proximity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconLost.put("dwellTime", new TableInfo.Column("dwellTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconLost.put("eventTime", new TableInfo.Column("eventTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconLost.put("localEventTime", new TableInfo.Column("localEventTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventBeaconLost.put("triggerId", new TableInfo.Column("triggerId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventBeaconLost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventBeaconLost = new HashSet<TableInfo.Index>(1);
        _indicesEventBeaconLost.add(new TableInfo.Index("index_event_beacon_lost_correspondingNotificationId", false, Arrays.asList("correspondingNotificationId"), Arrays.asList("ASC")));
        final TableInfo _infoEventBeaconLost = new TableInfo("event_beacon_lost", _columnsEventBeaconLost, _foreignKeysEventBeaconLost, _indicesEventBeaconLost);
        final TableInfo _existingEventBeaconLost = TableInfo.read(db, "event_beacon_lost");
        if (!_infoEventBeaconLost.equals(_existingEventBeaconLost)) {
          return new RoomOpenHelper.ValidationResult(false, "event_beacon_lost(au.com.melmeren.point.data.dbmodel.BeaconLostEntity).\n"
                  + " Expected:\n" + _infoEventBeaconLost + "\n"
                  + " Found:\n" + _existingEventBeaconLost);
        }
        // Five columns. The validation expects the index on correspondingNotificationId that
        // createAllTables creates for lifecycle events.
        final HashMap<String, TableInfo.Column> _columnsEventLifecycle = new HashMap<String, TableInfo.Column>(5);
        _columnsEventLifecycle.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLifecycle.put("correspondingNotificationId", new TableInfo.Column("correspondingNotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLifecycle.put("eventTime", new TableInfo.Column("eventTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLifecycle.put("localEventTime", new TableInfo.Column("localEventTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventLifecycle.put("triggerId", new TableInfo.Column("triggerId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventLifecycle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventLifecycle = new HashSet<TableInfo.Index>(1);
        _indicesEventLifecycle.add(new TableInfo.Index("index_event_lifecycle_correspondingNotificationId", false, Arrays.asList("correspondingNotificationId"), Arrays.asList("ASC")));
        final TableInfo _infoEventLifecycle = new TableInfo("event_lifecycle", _columnsEventLifecycle, _foreignKeysEventLifecycle, _indicesEventLifecycle);
        final TableInfo _existingEventLifecycle = TableInfo.read(db, "event_lifecycle");
        if (!_infoEventLifecycle.equals(_existingEventLifecycle)) {
          return new RoomOpenHelper.ValidationResult(false, "event_lifecycle(au.com.melmeren.point.data.dbmodel.LifecycleEventEntity).\n"
                  + " Expected:\n" + _infoEventLifecycle + "\n"
                  + " Found:\n" + _existingEventLifecycle);
        }
        // Ten columns. locationId is the auto-incrementing key at position 1.
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(10);
        _columnsLocation.put("locationId", new TableInfo.Column("locationId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("correspondingTriggerId", new TableInfo.Column("correspondingTriggerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("horizontalAccuracy", new TableInfo.Column("horizontalAccuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The false third argument marks altitude as nullable; the same applies to
        // verticalAccuracy, bearing and speed, matching their definitions without NOT NULL.
        _columnsLocation.put("altitude", new TableInfo.Column("altitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("verticalAccuracy", new TableInfo.Column("verticalAccuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("bearing", new TableInfo.Column("bearing", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("speed", new TableInfo.Column("speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(db, "location");
        if (!_infoLocation.equals(_existingLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "location(au.com.melmeren.point.data.dbmodel.LocationDetailsEntity).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        // The two REAL distance columns must read back with REAL affinity. Changing their SQL type
        // to INTEGER would fail this comparison.
        final HashMap<String, TableInfo.Column> _columnsEventFenceExited = new HashMap<String, TableInfo.Column>(9);
        _columnsEventFenceExited.put("correspondingNotificationId", new TableInfo.Column("correspondingNotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceExited.put("fenceId", new TableInfo.Column("fenceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceExited.put("fenceName", new TableInfo.Column("fenceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceExited.put("distance", new TableInfo.Column("distance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceExited.put("distanceRequired", new TableInfo.Column("distanceRequired", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceExited.put("dwellTime", new TableInfo.Column("dwellTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceExited.put("eventTime", new TableInfo.Column("eventTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceExited.put("localEventTime", new TableInfo.Column("localEventTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventFenceExited.put("triggerId", new TableInfo.Column("triggerId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventFenceExited = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventFenceExited = new HashSet<TableInfo.Index>(1);
        _indicesEventFenceExited.add(new TableInfo.Index("index_event_fence_exited_correspondingNotificationId", false, Arrays.asList("correspondingNotificationId"), Arrays.asList("ASC")));
        final TableInfo _infoEventFenceExited = new TableInfo("event_fence_exited", _columnsEventFenceExited, _foreignKeysEventFenceExited, _indicesEventFenceExited);
        final TableInfo _existingEventFenceExited = TableInfo.read(db, "event_fence_exited");
        if (!_infoEventFenceExited.equals(_existingEventFenceExited)) {
          return new RoomOpenHelper.ValidationResult(false, "event_fence_exited(au.com.melmeren.point.data.dbmodel.FenceExitedEntity).\n"
                  + " Expected:\n" + _infoEventFenceExited + "\n"
                  + " Found:\n" + _existingEventFenceExited);
        }
        // Three columns with eventId as the key. The pending_beacon check that follows repeats
        // this shape for its own table.
        final HashMap<String, TableInfo.Column> _columnsPendingFence = new HashMap<String, TableInfo.Column>(3);
        _columnsPendingFence.put("triggerChainId", new TableInfo.Column("triggerChainId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingFence.put("spatialObject", new TableInfo.Column("spatialObject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingFence.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingFence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingFence = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingFence = new TableInfo("pending_fence", _columnsPendingFence, _foreignKeysPendingFence, _indicesPendingFence);
        final TableInfo _existingPendingFence = TableInfo.read(db, "pending_fence");
        if (!_infoPendingFence.equals(_existingPendingFence)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_fence(au.com.melmeren.point.data.dbmodel.PendingFenceEntity).\n"
                  + " Expected:\n" + _infoPendingFence + "\n"
                  + " Found:\n" + _existingPendingFence);
        }
        final HashMap<String, TableInfo.Column> _columnsPendingBeacon = new HashMap<String, TableInfo.Column>(3);
        _columnsPendingBeacon.put("triggerChainId", new TableInfo.Column("triggerChainId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingBeacon.put("spatialObject", new TableInfo.Column("spatialObject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingBeacon.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingBeacon = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingBeacon = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingBeacon = new TableInfo("pending_beacon", _columnsPendingBeacon, _foreignKeysPendingBeacon, _indicesPendingBeacon);
        final TableInfo _existingPendingBeacon = TableInfo.read(db, "pending_beacon");
        if (!_infoPendingBeacon.equals(_existingPendingBeacon)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_beacon(au.com.melmeren.point.data.dbmodel.PendingBeaconEntity).\n"
                  + " Expected:\n" + _infoPendingBeacon + "\n"
                  + " Found:\n" + _existingPendingBeacon);
        }
        // Nine columns, each required except the two SDK-version columns below.
        final HashMap<String, TableInfo.Column> _columnsAppInfo = new HashMap<String, TableInfo.Column>(9);
        _columnsAppInfo.put("appInfoId", new TableInfo.Column("appInfoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("correspondingNotificationId", new TableInfo.Column("correspondingNotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("customerApplicationId", new TableInfo.Column("customerApplicationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("appBuildVersion", new TableInfo.Column("appBuildVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("customEventMetaData", new TableInfo.Column("customEventMetaData", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // minSdkVersion and compileSdkVersion are expected nullable, while targetSdkVersion and
        // sdkVersion must stay NOT NULL.
        _columnsAppInfo.put("minSdkVersion", new TableInfo.Column("minSdkVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("compileSdkVersion", new TableInfo.Column("compileSdkVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("targetSdkVersion", new TableInfo.Column("targetSdkVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("sdkVersion", new TableInfo.Column("sdkVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppInfo = new TableInfo("app_info", _columnsAppInfo, _foreignKeysAppInfo, _indicesAppInfo);
        final TableInfo _existingAppInfo = TableInfo.read(db, "app_info");
        if (!_infoAppInfo.equals(_existingAppInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "app_info(au.com.melmeren.point.data.dbmodel.AppInfoEntity).\n"
                  + " Expected:\n" + _infoAppInfo + "\n"
                  + " Found:\n" + _existingAppInfo);
        }
        // lastRuleUpdate is the one nullable column. foregroundServiceEnabled is checked as
        // INTEGER.
        final HashMap<String, TableInfo.Column> _columnsAppState = new HashMap<String, TableInfo.Column>(7);
        _columnsAppState.put("appStateId", new TableInfo.Column("appStateId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("correspondingTriggerId", new TableInfo.Column("correspondingTriggerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("locationPermission", new TableInfo.Column("locationPermission", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("batteryLevel", new TableInfo.Column("batteryLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("lastRuleUpdate", new TableInfo.Column("lastRuleUpdate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("viewState", new TableInfo.Column("viewState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppState.put("foregroundServiceEnabled", new TableInfo.Column("foregroundServiceEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppState = new TableInfo("app_state", _columnsAppState, _foreignKeysAppState, _indicesAppState);
        final TableInfo _existingAppState = TableInfo.read(db, "app_state");
        if (!_infoAppState.equals(_existingAppState)) {
          return new RoomOpenHelper.ValidationResult(false, "app_state(au.com.melmeren.point.data.dbmodel.AppStateEntity).\n"
                  + " Expected:\n" + _infoAppState + "\n"
                  + " Found:\n" + _existingAppState);
        }
        // The single expected index mirrors index_device_info_correspondingNotificationId from
        // createAllTables.
        final HashMap<String, TableInfo.Column> _columnsDeviceInfo = new HashMap<String, TableInfo.Column>(5);
        _columnsDeviceInfo.put("deviceInfoId", new TableInfo.Column("deviceInfoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfo.put("correspondingNotificationId", new TableInfo.Column("correspondingNotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfo.put("os", new TableInfo.Column("os", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfo.put("osVersion", new TableInfo.Column("osVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceInfo.put("deviceType", new TableInfo.Column("deviceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceInfo = new HashSet<TableInfo.Index>(1);
        _indicesDeviceInfo.add(new TableInfo.Index("index_device_info_correspondingNotificationId", false, Arrays.asList("correspondingNotificationId"), Arrays.asList("ASC")));
        final TableInfo _infoDeviceInfo = new TableInfo("device_info", _columnsDeviceInfo, _foreignKeysDeviceInfo, _indicesDeviceInfo);
        final TableInfo _existingDeviceInfo = TableInfo.read(db, "device_info");
        if (!_infoDeviceInfo.equals(_existingDeviceInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "device_info(au.com.melmeren.point.data.dbmodel.DeviceInfoEntity).\n"
                  + " Expected:\n" + _infoDeviceInfo + "\n"
                  + " Found:\n" + _existingDeviceInfo);
        }
        // The last table checked. If it matches, no table differed.
        final HashMap<String, TableInfo.Column> _columnsZoneInfo = new HashMap<String, TableInfo.Column>(5);
        _columnsZoneInfo.put("zoneId", new TableInfo.Column("zoneId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneInfo.put("correspondingNotificationId", new TableInfo.Column("correspondingNotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneInfo.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneInfo.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneInfo.put("customData", new TableInfo.Column("customData", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZoneInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZoneInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZoneInfo = new TableInfo("zone_info", _columnsZoneInfo, _foreignKeysZoneInfo, _indicesZoneInfo);
        final TableInfo _existingZoneInfo = TableInfo.read(db, "zone_info");
        if (!_infoZoneInfo.equals(_existingZoneInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "zone_info(au.com.melmeren.point.data.dbmodel.ZoneInfoEntity).\n"
                  + " Expected:\n" + _infoZoneInfo + "\n"
                  + " Found:\n" + _existingZoneInfo);
        }
        // Reached only when all fourteen comparisons matched, so the schema is accepted with no
        // message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f607beef4a3d31c5f9a92f85b66d770d", "f607beef4a3d31c5f9a92f85b66d770d");
    // Passes the context, the database name and the RoomOpenHelper callback to the SQLite helper.
    // A null name from an in-memory builder gives a database that lives only in memory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder, so the choice of SQLite helper implementation is made
    // there and not here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the tracker that notifies observers of writes. It watches all fourteen entity tables by
  // name.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because this schema has no full-text-search shadow tables and no views
    // to trace back to base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // A table left out of this list would not trigger invalidation, so queries observing it would
    // not refresh after writes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notification_event_entity","lifecycle_notification_event_entity","event_fence_entered","event_beacon_detected","event_beacon_lost","event_lifecycle","location","event_fence_exited","pending_fence","pending_beacon","app_info","app_state","device_info","zone_info");
  }

  // Deletes every row from the fourteen tables in one transaction, then returns freed space to the
  // file system. room_master_table keeps its row, so the schema identity survives.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because the deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Wraps all deletes in one transaction. If any DELETE throws, setTransactionSuccessful is
      // skipped and endTransaction rolls back, leaving every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notification_event_entity`");
      _db.execSQL("DELETE FROM `lifecycle_notification_event_entity`");
      _db.execSQL("DELETE FROM `event_fence_entered`");
      _db.execSQL("DELETE FROM `event_beacon_detected`");
      _db.execSQL("DELETE FROM `event_beacon_lost`");
      _db.execSQL("DELETE FROM `event_lifecycle`");
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `event_fence_exited`");
      _db.execSQL("DELETE FROM `pending_fence`");
      _db.execSQL("DELETE FROM `pending_beacon`");
      _db.execSQL("DELETE FROM `app_info`");
      _db.execSQL("DELETE FROM `app_state`");
      _db.execSQL("DELETE FROM `device_info`");
      _db.execSQL("DELETE FROM `zone_info`");
      // Marks the transaction to commit once endTransaction runs in the finally block.
      super.setTransactionSuccessful();
    } finally {
      // Runs even after a failure, so the transaction started above is always closed.
      super.endTransaction();
      // A FULL checkpoint copies pending write-ahead-log pages into the main file, so that the
      // following VACUUM works on the committed state.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. If clearAllTables was called within an outer
      // transaction, endTransaction only closed the inner level, inTransaction is still true, and
      // the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Room uses this map to check that converter instances needed by the DAO are present in the
  // database configuration, and it fails at init if one is missing. The class list comes from
  // PointDao.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BasePointDao.class, PointDao.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set: no auto-migration specs are declared for this database.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no auto migrations, so an upgrade of an older file to version 2 needs Migration
  // objects given to the builder or a destructive fallback.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Returns the PointDao for this database, building it on first use with double-checked locking
  // around the volatile field.
  @Override
  public BasePointDao appStateDao() {
    // Fast path: once the DAO exists, callers get it without taking the lock.
    if (_pointDao != null) {
      return _pointDao;
    } else {
      // Locks on the database instance so that concurrent first calls cannot each build a DAO.
      synchronized(this) {
        // Checks again under the lock, because another thread may have created the DAO between the
        // first check and acquiring the lock.
        if(_pointDao == null) {
          _pointDao = new PointDao(this);
        }
        return _pointDao;
      }
    }
  }
}
