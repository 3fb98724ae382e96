/*
 * Persists and reads fourteen linked tables: notification and lifecycle-notification records,
 * fence, beacon and lifecycle events, locations, app state, app, device and zone info, and pending
 * fences and beacons. Writes go through insertion, update and deletion adapters built once in the
 * constructor, and each call runs in its own transaction. Reads run a parent query and gather row
 * keys into LongSparseArray maps in a first cursor pass. Private loaders then fill those maps from
 * related tables, and the cursor is rewound to build the wrapper objects. Events link to a
 * notification by correspondingNotificationId; locations and app state link to an event by
 * triggerId.
 */
package au.com.melmeren.point.data;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedWithRelationships;
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.BeaconLostWithRelationships;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.FenceExitedWithRelationships;
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventWithRelationships;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationWithRelationships;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.NotificationWithRelationships;
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconWithRelationships;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceWithRelationships;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;
import au.com.melmeren.point.model.EventNotification;
import au.com.melmeren.point.model.NotificationType;
import au.com.melmeren.point.model.PendingEvent;
import au.com.melmeren.point.model.TriggerEvent;
import au.com.melmeren.point.net.engine.AppRunState;
import au.com.melmeren.point.net.engine.LocationPermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import org.threeten.bp.Instant;

/**
 * Holds one insertion adapter and one deletion adapter for each of the fourteen entity types. Only
 * NotificationEventEntity and LifecycleNotificationEventEntity also have update adapters.
 */
public final class PointDao extends BasePointDao {

    /**
     * Upper bound on the keys bound into one IN (...) relation query. A map of exactly 999 keys is
     * still read with a single query; only 1000 or more keys are split into chunks of this size,
     * with any remainder going into a smaller last chunk.
     */
    private static final int QUERY_BATCH_SIZE = 999;


    // Type converters used when reading and writing entity columns
    private final InstantConverter __instantConverter = new InstantConverter();
    /**
     * Turns UUID fields into the strings stored in the trigger chain, install ref, project, fence,
     * beacon, zone and lifecycle id columns, and parses them back on every read. Lookups by UUID
     * format their argument with it too, so the bound text matches what inserts stored.
     */
    private final UuidConverter __uuidConverter = new UuidConverter();
    /**
     * Maps NotificationType to the string kept in both notification tables and back.
     * getEventByTriggerChainAndType also uses it to format its filter argument, so the filter
     * compares like with like.
     */
    private final NotificationTypeConverter __notificationTypeConverter = new NotificationTypeConverter();
    /**
     * Converts the Proximity of beacon detected and beacon lost rows to a stored string and back.
     */
    private final ProximityConverter __proximityConverter = new ProximityConverter();
    /**
     * Used only for the eventType column of event_lifecycle, which is written from the entity's
     * event type and read back as a TriggerEvent.Type.
     */
    private final EnumConverter __enumConverter = new EnumConverter();
    /**
     * Turns the ISpatialObject of pending fence and pending beacon rows into the string in their
     * spatialObject column and parses it back when those rows are read.
     */
    private final SpatialObjectJsonMapper __spatialObjectConverter = new SpatialObjectJsonMapper();
    /**
     * Serialises string maps to text. Both app_info.customEventMetaData and zone_info.customData
     * pass through it, and parseMetaData rebuilds the Map<String, String> on read.
     */
    private final MetaDataMapper __mapConverter = new MetaDataMapper();
    /**
     * Handles only the locationPermission column of app_state: locationPermissionToJson on write,
     * parseLocationPermission on read.
     */
    private final LocationPermissionAdapter __deviceConverter = new LocationPermissionAdapter();
    /**
     * Converts the app_state viewState column; formatViewState writes it and parseViewState reads
     * it back as an AppRunState.
     */
    private final ViewStateConverter __viewStateConverter = new ViewStateConverter();

    /**
     * Every adapter is bound to this database, and every method begins and ends its transactions
     * and runs its queries on it, so all reads and writes here share one connection source.
     */
    private final RoomDatabase __db;


    /**
     * Each insertion adapter pairs an INSERT OR ABORT statement with a bind method that fills its
     * placeholders by position. The column list in createQuery and the index passed to each bind
     * call must change together, or values land in the wrong columns.
     */
    private final EntityInsertionAdapter<LocationDetailsEntity> __insertionAdapterOfLocationDetailsEntity;

    private final EntityInsertionAdapter<DeviceInfoEntity> __insertionAdapterOfDeviceInfoEntity;

    private final EntityInsertionAdapter<AppStateEntity> __insertionAdapterOfAppStateEntity;

    private final EntityInsertionAdapter<AppInfoEntity> __insertionAdapterOfAppInfoEntity;

    private final EntityInsertionAdapter<ZoneInfoEntity> __insertionAdapterOfZoneInfoEntity;

    private final EntityInsertionAdapter<PendingFenceEntity> __insertionAdapterOfPendingFenceEntity;

    private final EntityInsertionAdapter<PendingBeaconEntity> __insertionAdapterOfPendingBeaconEntity;

    /**
     * The five event adapters bind correspondingNotificationId and triggerId exactly as the entity
     * holds them, with no nullif, so the caller must already know both keys before inserting an
     * event.
     */
    private final EntityInsertionAdapter<BeaconDetectedEntity> __insertionAdapterOfBeaconDetectedEntity;
    private final EntityInsertionAdapter<BeaconLostEntity> __insertionAdapterOfBeaconLostEntity;
    private final EntityInsertionAdapter<FenceEnteredEntity> __insertionAdapterOfFenceEnteredEntity;
    private final EntityInsertionAdapter<FenceExitedEntity> __insertionAdapterOfFenceExitedEntity;
    /**
     * The two notification adapters, and the location, app info, app state, device info and zone
     * adapters, wrap their own id in nullif(?, 0), which the event and pending adapters do not.
     */
    private final EntityInsertionAdapter<NotificationEventEntity> __insertionAdapterOfNotificationEventEntity;
    private final EntityInsertionAdapter<LifecycleNotificationEventEntity> __insertionAdapterOfLifecycleNotificationEventEntity;
    private final EntityInsertionAdapter<LifecycleEventEntity> __insertionAdapterOfLifecycleEventEntity;


    /**
     * Deletion adapters bind only the key named in their WHERE clause. For the five event tables
     * that key is triggerId, so deleting one entity removes every row of that table sharing its
     * trigger id.
     */
    private final EntityDeletionOrUpdateAdapter<BeaconLostEntity> __deletionAdapterOfBeaconLostEntity;
    private final EntityDeletionOrUpdateAdapter<FenceEnteredEntity> __deletionAdapterOfFenceEnteredEntity;
    /**
     * Update adapters rewrite every column of the row whose notificationId equals the entity's.
     * The id is bound both as the new value and as the match key, so the row keeps its key.
     */
    private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> __updateAdapterOfNotificationEventEntity;
    /**
     * Companion of the notification update adapter for lifecycle_notification_event_entity; used
     * by updateLifecycleNotification.
     */
    private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> __updateAdapterOfLifecycleNotificationEventEntity;
    private final EntityDeletionOrUpdateAdapter<LifecycleEventEntity> __deletionAdapterOfLifecycleEventEntity;

    private final EntityDeletionOrUpdateAdapter<FenceExitedEntity> __deletionAdapterOfFenceExitedEntity;
    private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> __deletionAdapterOfLifecycleNotificationEventEntity;
    /**
     * Shared by deleteAppStates and handleAppState; both delete by appStateId, so only that field
     * of the entity passed in matters.
     */
    private final EntityDeletionOrUpdateAdapter<AppStateEntity> __deletionAdapterOfAppStateEntity;

    private final EntityDeletionOrUpdateAdapter<BeaconDetectedEntity> __deletionAdapterOfBeaconDetectedEntity;

    private final EntityDeletionOrUpdateAdapter<AppInfoEntity> __deletionAdapterOfAppInfoEntity;

    private final EntityDeletionOrUpdateAdapter<ZoneInfoEntity> __deletionAdapterOfZoneInfoEntity;
    /**
     * Pending fence and pending beacon rows are deleted by eventId, the same value the pending
     * readers use as their relation key into zone info and events.
     */
    private final EntityDeletionOrUpdateAdapter<PendingFenceEntity> __deletionAdapterOfPendingFenceEntity;
    private final EntityDeletionOrUpdateAdapter<PendingBeaconEntity> __deletionAdapterOfPendingBeaconEntity;
    private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> __deletionAdapterOfNotificationEventEntity;

    private final EntityDeletionOrUpdateAdapter<LocationDetailsEntity> __deletionAdapterOfLocationDetailsEntity;
    private final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> __deletionAdapterOfDeviceInfoEntity;

  /**
   * Stores the database and creates every adapter. The converter fields are already set, because
   * field initializers run before this body, and the anonymous adapters reach them through the
   * enclosing instance only when they bind.
   */
  public PointDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationEventEntity = new EntityInsertionAdapter<NotificationEventEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL in place of a notificationId of 0; any other id is inserted as
        // given. OR ABORT makes a constraint conflict fail the statement, which throws and leaves
        // the caller's transaction unmarked so it rolls back.
        return "INSERT OR ABORT INTO `notification_event_entity` (`notificationId`,`triggerChainId`,`notificationType`,`installRef`,`projectId`,`retryCount`,`submissionTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEventEntity value) {
        // notificationId is a primitive long, so 0 is the only value nullif replaces; an entity
        // with a real id inserts under that id.
        stmt.bindLong(1, value.getNotificationId());
        final String _tmp;
        // A null converter result is bound as SQL NULL. Every converted or nullable field below
        // follows this pattern, while primitive fields are bound directly and never produce NULL.
        _tmp = __uuidConverter.formatUuid(value.getTriggerChainId());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        // The type goes through the notification type converter; its string, not the enum, is what
        // getEventByTriggerChainAndType later compares against.
        _tmp_1 = __notificationTypeConverter.toDatabaseValue(value.getNotificationType());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __uuidConverter.formatUuid(value.getInstallRef());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __uuidConverter.formatUuid(value.getProjectId());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
        // retryCount is a primitive, so it is always written, 0 included.
        stmt.bindLong(6, value.getRetryCount());
        final Long _tmp_4;
        // submissionTime becomes a Long through the instant converter; a null result leaves the
        // column NULL, and readers turn it back with toInstant.
        _tmp_4 = __instantConverter.toEpochMillis(value.getSubmissionTime());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_4);
        }
      }
    };
    this.__insertionAdapterOfLifecycleNotificationEventEntity = new EntityInsertionAdapter<LifecycleNotificationEventEntity>(__db) {
      @Override
      public String createQuery() {
        // Same columns as the notification table except that triggerChainId is absent and
        // lifecycleId comes last, so the type is parameter 2 here rather than 3, and each later
        // index shifts by one.
        return "INSERT OR ABORT INTO `lifecycle_notification_event_entity` (`notificationId`,`notificationType`,`installRef`,`projectId`,`retryCount`,`submissionTime`,`lifecycleId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LifecycleNotificationEventEntity value) {
        // An id of 0 again becomes NULL through nullif, as for the other notification table.
        stmt.bindLong(1, value.getNotificationId());
        final String _tmp;
        _tmp = __notificationTypeConverter.toDatabaseValue(value.getNotificationType());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __uuidConverter.formatUuid(value.getInstallRef());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __uuidConverter.formatUuid(value.getProjectId());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        // retryCount moves to parameter 5 and submissionTime to 6 because this table has no
        // triggerChainId column.
        stmt.bindLong(5, value.getRetryCount());
        final Long _tmp_3;
        _tmp_3 = __instantConverter.toEpochMillis(value.getSubmissionTime());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_3);
        }
        final String _tmp_4;
        // lifecycleId is the column findLifecycleNotificationEvent and getLifecycleByLifecycleId
        // filter on, formatted by the same UUID converter.
        _tmp_4 = __uuidConverter.formatUuid(value.getLifecycleId());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
      }
    };
    this.__insertionAdapterOfFenceEnteredEntity = new EntityInsertionAdapter<FenceEnteredEntity>(__db) {
      @Override
      public String createQuery() {
        // The statement lists no row id of its own. correspondingNotificationId links the row to a
        // notification or a pending event, and triggerId links it to locations and app state.
        return "INSERT OR ABORT INTO `event_fence_entered` (`correspondingNotificationId`,`fenceId`,`fenceName`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FenceEnteredEntity value) {
        // Bound as given; this is the key loadFenceEnteredEvents matches against the ids it is
        // handed.
        stmt.bindLong(1, value.getCorrespondingNotificationId());
        final String _tmp;
        _tmp = __uuidConverter.formatUuid(value.getFenceId());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // Plain nullable strings need no converter and go straight to bindString or bindNull.
        if (value.getFenceName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFenceName());
        }
        final Long _tmp_1;
        _tmp_1 = __instantConverter.toEpochMillis(value.getEventTime());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        // localEventTime is stored as a string, separate from the numeric eventTime that the
        // date-range readers compare.
        if (value.getLocalEventTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLocalEventTime());
        }
        // triggerId is what the deletion adapter matches and what loadLocations and
        // loadAppStatesByTrigger use to attach related rows.
        stmt.bindLong(6, value.getTriggerId());
      }
    };
    this.__insertionAdapterOfBeaconDetectedEntity = new EntityInsertionAdapter<BeaconDetectedEntity>(__db) {
      @Override
      public String createQuery() {
        // Same shape as event_fence_entered, with beaconId and beaconName in place of the fence
        // fields and an added proximity string.
        return "INSERT OR ABORT INTO `event_beacon_detected` (`correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconDetectedEntity value) {
        stmt.bindLong(1, value.getCorrespondingNotificationId());
        final String _tmp;
        _tmp = __uuidConverter.formatUuid(value.getBeaconId());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getBeaconName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBeaconName());
        }
        final String _tmp_1;
        // Proximity is parameter 4, between beaconName and eventTime; the readers expect that
        // column by name, not by position.
        _tmp_1 = __proximityConverter.toDatabaseValue(value.getProximity());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = __instantConverter.toEpochMillis(value.getEventTime());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        if (value.getLocalEventTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLocalEventTime());
        }
        stmt.bindLong(7, value.getTriggerId());
      }
    };
    this.__insertionAdapterOfBeaconLostEntity = new EntityInsertionAdapter<BeaconLostEntity>(__db) {
      @Override
      public String createQuery() {
        // Beacon lost rows carry everything beacon detected rows do, plus dwellTime between
        // proximity and eventTime, for eight parameters in all.
        return "INSERT OR ABORT INTO `event_beacon_lost` (`correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconLostEntity value) {
        stmt.bindLong(1, value.getCorrespondingNotificationId());
        final String _tmp;
        _tmp = __uuidConverter.formatUuid(value.getBeaconId());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getBeaconName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBeaconName());
        }
        final String _tmp_1;
        _tmp_1 = __proximityConverter.toDatabaseValue(value.getProximity());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        // dwellTime is a primitive long and is always written.
        stmt.bindLong(5, value.getDwellTime());
        final Long _tmp_2;
        _tmp_2 = __instantConverter.toEpochMillis(value.getEventTime());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
        if (value.getLocalEventTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLocalEventTime());
        }
        stmt.bindLong(8, value.getTriggerId());
      }
    };
    this.__insertionAdapterOfLifecycleEventEntity = new EntityInsertionAdapter<LifecycleEventEntity>(__db) {
      @Override
      public String createQuery() {
        // eventType comes first in this table, ahead of correspondingNotificationId, so its bind
        // indices differ from those of the other event tables.
        return "INSERT OR ABORT INTO `event_lifecycle` (`eventType`,`correspondingNotificationId`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LifecycleEventEntity value) {
        final String _tmp;
        // The event type is converted by __enumConverter; readers turn it back with toType.
        _tmp = __enumConverter.toDatabaseValue(value.getEventType());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // correspondingNotificationId links the lifecycle event to a lifecycle notification;
        // loadLifecycleEvents matches on it.
        stmt.bindLong(2, value.getCorrespondingNotificationId());
        final Long _tmp_1;
        _tmp_1 = __instantConverter.toEpochMillis(value.getEventTime());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        if (value.getLocalEventTime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLocalEventTime());
        }
        stmt.bindLong(5, value.getTriggerId());
      }
    };
    this.__insertionAdapterOfLocationDetailsEntity = new EntityInsertionAdapter<LocationDetailsEntity>(__db) {
      @Override
      public String createQuery() {
        // locationId goes through nullif like the other id columns; correspondingTriggerId ties
        // the location to the triggerId of an event row.
        return "INSERT OR ABORT INTO `location` (`locationId`,`correspondingTriggerId`,`longitude`,`latitude`,`horizontalAccuracy`,`time`,`altitude`,`verticalAccuracy`,`bearing`,`speed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationDetailsEntity value) {
        // An unsaved location has id 0 and is inserted with NULL there.
        stmt.bindLong(1, value.getLocationId());
        stmt.bindLong(2, value.getCorrespondingTriggerId());
        // Longitude, latitude and horizontal accuracy are primitives and always written; altitude
        // and the three values after time are boxed and may be NULL.
        stmt.bindDouble(3, value.getLongitude());
        stmt.bindDouble(4, value.getLatitude());
        stmt.bindDouble(5, value.getHorizontalAccuracy());
        final Long _tmp;
        // The fix time is converted through the instant converter like every other timestamp here.
        _tmp = __instantConverter.toEpochMillis(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        if (value.getAltitude() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getAltitude());
        }
        // verticalAccuracy, bearing and speed are read back with getFloat, so values written here
        // through bindDouble return at float precision.
        if (value.getVerticalAccuracy() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.getVerticalAccuracy());
        }
        if (value.getBearing() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getBearing());
        }
        if (value.getSpeed() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getSpeed());
        }
      }
    };
    this.__insertionAdapterOfFenceExitedEntity = new EntityInsertionAdapter<FenceExitedEntity>(__db) {
      @Override
      public String createQuery() {
        // Nine columns: fence exited rows add distance, distanceRequired and dwellTime to the
        // fence entered shape.
        return "INSERT OR ABORT INTO `event_fence_exited` (`correspondingNotificationId`,`fenceId`,`fenceName`,`distance`,`distanceRequired`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FenceExitedEntity value) {
        stmt.bindLong(1, value.getCorrespondingNotificationId());
        final String _tmp;
        _tmp = __uuidConverter.formatUuid(value.getFenceId());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getFenceName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFenceName());
        }
        // distance, distanceRequired and dwellTime are primitives and always written, so readers
        // take them without a null test.
        stmt.bindDouble(4, value.getDistance());
        stmt.bindDouble(5, value.getDistanceRequired());
        stmt.bindLong(6, value.getDwellTime());
        final Long _tmp_1;
        _tmp_1 = __instantConverter.toEpochMillis(value.getEventTime());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        if (value.getLocalEventTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLocalEventTime());
        }
        stmt.bindLong(9, value.getTriggerId());
      }
    };
    this.__insertionAdapterOfPendingFenceEntity = new EntityInsertionAdapter<PendingFenceEntity>(__db) {
      @Override
      public String createQuery() {
        // Pending fence rows use the caller's eventId with no nullif; the deletion adapter and
        // every pending fence reader key on that value.
        return "INSERT OR ABORT INTO `pending_fence` (`triggerChainId`,`spatialObject`,`eventId`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingFenceEntity value) {
        final String _tmp;
        _tmp = __uuidConverter.formatUuid(value.getTriggerChainId());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1;
        // The spatial object is stored as text produced by spatialObjectToJson; parseSpatialObject
        // reverses it on read.
        _tmp_1 = __spatialObjectConverter.spatialObjectToJson(value.getSpatialObject());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        // eventId is a primitive, so a pending row always has a value in this column.
        stmt.bindLong(3, value.getEventId());
      }
    };
    this.__insertionAdapterOfPendingBeaconEntity = new EntityInsertionAdapter<PendingBeaconEntity>(__db) {
      @Override
      public String createQuery() {
        // Pending beacon rows mirror pending fence rows column for column and bind the same way.
        return "INSERT OR ABORT INTO `pending_beacon` (`triggerChainId`,`spatialObject`,`eventId`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingBeaconEntity value) {
        final String _tmp;
        _tmp = __uuidConverter.formatUuid(value.getTriggerChainId());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __spatialObjectConverter.spatialObjectToJson(value.getSpatialObject());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        stmt.bindLong(3, value.getEventId());
      }
    };
    this.__insertionAdapterOfAppInfoEntity = new EntityInsertionAdapter<AppInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // appInfoId goes through nullif; correspondingNotificationId is the key loadAppInfos
        // matches.
        return "INSERT OR ABORT INTO `app_info` (`appInfoId`,`correspondingNotificationId`,`customerApplicationId`,`appBuildVersion`,`customEventMetaData`,`minSdkVersion`,`compileSdkVersion`,`targetSdkVersion`,`sdkVersion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppInfoEntity value) {
        // appInfoId of 0 becomes NULL; the deletion adapter later matches on whatever value the
        // row ended up with.
        stmt.bindLong(1, value.getAppInfoId());
        stmt.bindLong(2, value.getCorrespondingNotificationId());
        if (value.getCustomerApplicationId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCustomerApplicationId());
        }
        if (value.getAppBuildVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAppBuildVersion());
        }
        final String _tmp;
        // The custom event metadata map is stored as text through the map converter and rebuilt
        // with parseMetaData.
        _tmp = __mapConverter.metaDataToJson(value.getCustomEventMetaData());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        // The four version strings are nullable and stored as text, unconverted.
        if (value.getMinSdkVersion() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMinSdkVersion());
        }
        if (value.getCompileSdkVersion() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCompileSdkVersion());
        }
        if (value.getTargetSdkVersion() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTargetSdkVersion());
        }
        if (value.getSdkVersion() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getSdkVersion());
        }
      }
    };
    this.__insertionAdapterOfAppStateEntity = new EntityInsertionAdapter<AppStateEntity>(__db) {
      @Override
      public String createQuery() {
        // app_state rows hang off an event through correspondingTriggerId, the key
        // loadAppStatesByTrigger queries.
        return "INSERT OR ABORT INTO `app_state` (`appStateId`,`correspondingTriggerId`,`locationPermission`,`batteryLevel`,`lastRuleUpdate`,`viewState`,`foregroundServiceEnabled`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppStateEntity value) {
        stmt.bindLong(1, value.getAppStateId());
        // correspondingTriggerId is bound as given and must equal the triggerId of the event it
        // describes.
        stmt.bindLong(2, value.getCorrespondingTriggerId());
        final String _tmp;
        // The location permission goes through __deviceConverter; a null result leaves the column
        // NULL.
        _tmp = __deviceConverter.locationPermissionToJson(value.getLocationPermission());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // batteryLevel is an int bound as a long and read back with getInt.
        stmt.bindLong(4, value.getBatteryLevel());
        final Long _tmp_1;
        _tmp_1 = __instantConverter.toEpochMillis(value.getLastRuleUpdate());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        final String _tmp_2;
        // viewState is formatted by the view state converter and parsed back as AppRunState.
        _tmp_2 = __viewStateConverter.formatViewState(value.getViewState());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final int _tmp_3;
        // The boolean is stored as 1 or 0; loadAppStatesByTrigger reads any non-zero integer back
        // as true.
        _tmp_3 = value.getForegroundServiceEnabled() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
      }
    };
    this.__insertionAdapterOfDeviceInfoEntity = new EntityInsertionAdapter<DeviceInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // deviceInfoId goes through nullif; os, osVersion and deviceType are plain nullable
        // strings.
        return "INSERT OR ABORT INTO `device_info` (`deviceInfoId`,`correspondingNotificationId`,`os`,`osVersion`,`deviceType`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfoEntity value) {
        stmt.bindLong(1, value.getDeviceInfoId());
        stmt.bindLong(2, value.getCorrespondingNotificationId());
        if (value.getOs() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOs());
        }
        if (value.getOsVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOsVersion());
        }
        if (value.getDeviceType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceType());
        }
      }
    };
    this.__insertionAdapterOfZoneInfoEntity = new EntityInsertionAdapter<ZoneInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // zoneId is this table's own key and goes through nullif, while the id column holds the
        // zone's UUID, a separate value.
        return "INSERT OR ABORT INTO `zone_info` (`zoneId`,`correspondingNotificationId`,`id`,`name`,`customData`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZoneInfoEntity value) {
        stmt.bindLong(1, value.getZoneId());
        stmt.bindLong(2, value.getCorrespondingNotificationId());
        final String _tmp;
        // The zone's UUID is formatted by the UUID converter like every other UUID column.
        _tmp = __uuidConverter.formatUuid(value.getId());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        final String _tmp_1;
        // customData is stored through the same map converter as the app info metadata.
        _tmp_1 = __mapConverter.metaDataToJson(value.getCustomData());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
      }
    };
    // Deletion adapters are built after the insertion adapters; each binds a single key.
    this.__deletionAdapterOfPendingFenceEntity = new EntityDeletionOrUpdateAdapter<PendingFenceEntity>(__db) {
      @Override
      public String createQuery() {
        // Only eventId is bound, so any other fields of the entity passed in may differ from the
        // stored row without affecting the delete.
        return "DELETE FROM `pending_fence` WHERE `eventId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingFenceEntity value) {
        stmt.bindLong(1, value.getEventId());
      }
    };
    this.__deletionAdapterOfPendingBeaconEntity = new EntityDeletionOrUpdateAdapter<PendingBeaconEntity>(__db) {
      @Override
      public String createQuery() {
        // Pending beacons are deleted by eventId, exactly as pending fences are.
        return "DELETE FROM `pending_beacon` WHERE `eventId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingBeaconEntity value) {
        stmt.bindLong(1, value.getEventId());
      }
    };
    this.__deletionAdapterOfLifecycleNotificationEventEntity = new EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletes the single lifecycle notification whose notificationId equals the entity's id;
        // an entity still holding 0 matches no row unless one has id 0.
        return "DELETE FROM `lifecycle_notification_event_entity` WHERE `notificationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LifecycleNotificationEventEntity value) {
        stmt.bindLong(1, value.getNotificationId());
      }
    };
    this.__deletionAdapterOfNotificationEventEntity = new EntityDeletionOrUpdateAdapter<NotificationEventEntity>(__db) {
      @Override
      public String createQuery() {
        // Notification rows are deleted by notificationId alone.
        return "DELETE FROM `notification_event_entity` WHERE `notificationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEventEntity value) {
        stmt.bindLong(1, value.getNotificationId());
      }
    };
    this.__deletionAdapterOfZoneInfoEntity = new EntityDeletionOrUpdateAdapter<ZoneInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // zone_info rows are deleted by their own zoneId, not by the UUID in the id column.
        return "DELETE FROM `zone_info` WHERE `zoneId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZoneInfoEntity value) {
        stmt.bindLong(1, value.getZoneId());
      }
    };
    this.__deletionAdapterOfAppInfoEntity = new EntityDeletionOrUpdateAdapter<AppInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // app_info rows are deleted by appInfoId.
        return "DELETE FROM `app_info` WHERE `appInfoId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppInfoEntity value) {
        stmt.bindLong(1, value.getAppInfoId());
      }
    };
    this.__deletionAdapterOfDeviceInfoEntity = new EntityDeletionOrUpdateAdapter<DeviceInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // device_info rows are deleted by deviceInfoId.
        return "DELETE FROM `device_info` WHERE `deviceInfoId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfoEntity value) {
        stmt.bindLong(1, value.getDeviceInfoId());
      }
    };
    this.__deletionAdapterOfFenceEnteredEntity = new EntityDeletionOrUpdateAdapter<FenceEnteredEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletes by triggerId, so every fence entered row sharing the entity's trigger id is
        // removed, not only one row.
        return "DELETE FROM `event_fence_entered` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FenceEnteredEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfFenceExitedEntity = new EntityDeletionOrUpdateAdapter<FenceExitedEntity>(__db) {
      @Override
      public String createQuery() {
        // Fence exited rows are deleted by triggerId in the same way.
        return "DELETE FROM `event_fence_exited` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FenceExitedEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfBeaconDetectedEntity = new EntityDeletionOrUpdateAdapter<BeaconDetectedEntity>(__db) {
      @Override
      public String createQuery() {
        // Beacon detected rows are deleted by triggerId.
        return "DELETE FROM `event_beacon_detected` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconDetectedEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfBeaconLostEntity = new EntityDeletionOrUpdateAdapter<BeaconLostEntity>(__db) {
      @Override
      public String createQuery() {
        // Beacon lost rows are deleted by triggerId.
        return "DELETE FROM `event_beacon_lost` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconLostEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfLifecycleEventEntity = new EntityDeletionOrUpdateAdapter<LifecycleEventEntity>(__db) {
      @Override
      public String createQuery() {
        // Lifecycle events are deleted by triggerId.
        return "DELETE FROM `event_lifecycle` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LifecycleEventEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfLocationDetailsEntity = new EntityDeletionOrUpdateAdapter<LocationDetailsEntity>(__db) {
      @Override
      public String createQuery() {
        // Locations are deleted one by one by locationId, so each entity must carry the id it got
        // when inserted or read.
        return "DELETE FROM `location` WHERE `locationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationDetailsEntity value) {
        stmt.bindLong(1, value.getLocationId());
      }
    };
    this.__deletionAdapterOfAppStateEntity = new EntityDeletionOrUpdateAdapter<AppStateEntity>(__db) {
      @Override
      public String createQuery() {
        // App state rows are deleted by appStateId.
        return "DELETE FROM `app_state` WHERE `appStateId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppStateEntity value) {
        stmt.bindLong(1, value.getAppStateId());
      }
    };
    this.__updateAdapterOfNotificationEventEntity = new EntityDeletionOrUpdateAdapter<NotificationEventEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement. When no row has the entity's
        // notificationId, nothing is changed and no error is raised.
        return "UPDATE OR ABORT `notification_event_entity` SET `notificationId` = ?,`triggerChainId` = ?,`notificationType` = ?,`installRef` = ?,`projectId` = ?,`retryCount` = ?,`submissionTime` = ? WHERE `notificationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEventEntity value) {
        // The first parameter sets notificationId to the same value the eighth parameter matches,
        // so the key stays as it was.
        stmt.bindLong(1, value.getNotificationId());
        final String _tmp;
        _tmp = __uuidConverter.formatUuid(value.getTriggerChainId());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __notificationTypeConverter.toDatabaseValue(value.getNotificationType());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __uuidConverter.formatUuid(value.getInstallRef());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __uuidConverter.formatUuid(value.getProjectId());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
        stmt.bindLong(6, value.getRetryCount());
        final Long _tmp_4;
        _tmp_4 = __instantConverter.toEpochMillis(value.getSubmissionTime());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_4);
        }
        // The eighth parameter is the WHERE key; it must stay last because it follows the seven
        // SET placeholders.
        stmt.bindLong(8, value.getNotificationId());
      }
    };
    this.__updateAdapterOfLifecycleNotificationEventEntity = new EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity>(__db) {
      @Override
      public String createQuery() {
        // Same pattern for lifecycle notifications: seven SET columns, then the notificationId
        // match.
        return "UPDATE OR ABORT `lifecycle_notification_event_entity` SET `notificationId` = ?,`notificationType` = ?,`installRef` = ?,`projectId` = ?,`retryCount` = ?,`submissionTime` = ?,`lifecycleId` = ? WHERE `notificationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LifecycleNotificationEventEntity value) {
        // The id is bound first as a SET value and again last as the match key.
        stmt.bindLong(1, value.getNotificationId());
        final String _tmp;
        _tmp = __notificationTypeConverter.toDatabaseValue(value.getNotificationType());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __uuidConverter.formatUuid(value.getInstallRef());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __uuidConverter.formatUuid(value.getProjectId());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        stmt.bindLong(5, value.getRetryCount());
        final Long _tmp_3;
        _tmp_3 = __instantConverter.toEpochMillis(value.getSubmissionTime());
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __uuidConverter.formatUuid(value.getLifecycleId());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
        // The match key fills the final placeholder after the seven SET values.
        stmt.bindLong(8, value.getNotificationId());
      }
    };
  }

    // Fills each trigger id's list with its locations; large key sets are queried in chunks of 999
    // to stay below SQLite's bind parameter limit.
    private void loadLocations(LongSparseArray<ArrayList<LocationDetailsEntity>> array) {
        // An empty map runs no query, so callers can pass maps that gathered no keys.
        if (array.isEmpty()) {
            return;
        }
        // Example: 2500 trigger ids are split into chunks of 999, 999 and 502, each queried by a
        // recursive call that takes the single-query path.
        if (array.size() > QUERY_BATCH_SIZE) {
            // The chunk holds the caller's own ArrayList objects, so rows appended by the
            // recursive call land in the caller's lists and nothing has to be copied back.
            LongSparseArray<ArrayList<LocationDetailsEntity>> chunk = new LongSparseArray<>(QUERY_BATCH_SIZE);
            int size = array.size();
            int index = 0;
            chunks: while (true) {
                int count = 0;
                while (index < size) {
                    chunk.put(array.keyAt(index), array.valueAt(index));
                    index++;
                    // When a chunk fills it is queried and replaced, and continue chunks restarts
                    // the outer loop, which resets count to 0 while index keeps its place.
                    if (++count == QUERY_BATCH_SIZE) {
                        loadLocations(chunk);
                        chunk = new LongSparseArray<>(QUERY_BATCH_SIZE);
                        continue chunks;
                    }
                }
                // The last partial chunk is queried only if it holds keys; with 1998 keys the
                // second full chunk ends the loop with count 0 and no extra query.
                if (count > 0) {
                    loadLocations(chunk);
                }
                // Returning here keeps the single-query code below from running on the full key
                // set.
                return;
            }
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // The IN list receives one placeholder per key, appended by appendPlaceholders.
        builder.append("SELECT `locationId`,`correspondingTriggerId`,`longitude`,`latitude`,`horizontalAccuracy`,`time`,`altitude`,`verticalAccuracy`,`bearing`,`speed` FROM `location` WHERE `correspondingTriggerId` IN (");
        int size = array.size();
        StringUtil.appendPlaceholders(builder, size);
        // The argument count given to acquire must equal the number of placeholders, which is the
        // map size.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size + 0);
        // SQLite parameters are numbered from 1; keyAt walks the keys in the map's ascending key
        // order.
        int argIndex = 1;
        for (int i = 0; i < array.size(); i++) {
            query.bindLong(argIndex, array.keyAt(i));
            argIndex++;
        }
        // Runs without a cancellation signal and with false for the third argument, as the other
        // loaders that issue no further queries do.
        Cursor cursor = DBUtil.query(__db, query, false, null);
        try {
            // getColumnIndex returns -1 rather than throwing; with -1 no list is filled and the
            // method returns, leaving the caller's lists empty.
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingTriggerId");
            if (columnIndex == -1) {
                return;
            }
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "locationId");
            int columnIndexOrThrow1 = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingTriggerId");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "horizontalAccuracy");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "altitude");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursor, "verticalAccuracy");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursor, "bearing");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursor, "speed");
            // A trigger id with several location rows gets all of them appended, in cursor order.
            while (cursor.moveToNext()) {
                // Rows whose trigger id has no list in the map are skipped.
                ArrayList<LocationDetailsEntity> list = array.get(cursor.getLong(columnIndex));
                if (list != null) {
                    // The trigger id is read again as a value for the new entity, separately from
                    // the lookup key.
                    long triggerId = cursor.getLong(columnIndexOrThrow1);
                    double longitude = cursor.getDouble(columnIndexOrThrow2);
                    double latitude = cursor.getDouble(columnIndexOrThrow3);
                    // horizontalAccuracy is read with getFloat; the nullable columns below are
                    // checked with isNull first so an absent value stays null instead of becoming
                    // a number.
                    float horizontalAccuracy = cursor.getFloat(columnIndexOrThrow4);
                    Long time = cursor.isNull(columnIndexOrThrow5) ? null
                            : Long.valueOf(cursor.getLong(columnIndexOrThrow5));
                    // A NULL time column reaches toInstant as null.
                    Instant instant = __instantConverter.toInstant(time);
                    Double altitude = cursor.isNull(columnIndexOrThrow6) ? null
                            : Double.valueOf(cursor.getDouble(columnIndexOrThrow6));
                    Float verticalAccuracy = cursor.isNull(columnIndexOrThrow7) ? null
                            : Float.valueOf(cursor.getFloat(columnIndexOrThrow7));
                    Float bearing = cursor.isNull(columnIndexOrThrow8) ? null
                            : Float.valueOf(cursor.getFloat(columnIndexOrThrow8));
                    Float speed = cursor.isNull(columnIndexOrThrow9) ? null
                            : Float.valueOf(cursor.getFloat(columnIndexOrThrow9));
                    // The constructor takes no locationId, so the id is set from its column right
                    // after.
                    LocationDetailsEntity location = new LocationDetailsEntity(triggerId, longitude, latitude,
                            horizontalAccuracy, instant, altitude, verticalAccuracy, bearing, speed);
                    location.setLocationId(cursor.getLong(columnIndexOrThrow));
                    // Appending to the shared list is the only output; the map itself is never
                    // rewritten.
                    list.add(location);
                }
            }
        } finally {
            // The cursor is closed even when a column lookup throws.
            cursor.close();
        }
    }

    // Puts each notification id's zone info into the array; large key sets are queried in chunks of 999.
    private void loadZones(LongSparseArray<ZoneInfoEntity> array) {
        // No keys, no query.
        if (array.isEmpty()) {
            return;
        }
        // Chunking follows loadLocations, but this map holds one zone per key, so results must be
        // copied back.
        if (array.size() > QUERY_BATCH_SIZE) {
            LongSparseArray<ZoneInfoEntity> chunk = new LongSparseArray<>(QUERY_BATCH_SIZE);
            int size = array.size();
            int index = 0;
            chunks: while (true) {
                int count = 0;
                while (index < size) {
                    // Chunk values start as null because the recursive call replaces them with
                    // zones rather than filling lists.
                    chunk.put(array.keyAt(index), null);
                    index++;
                    if (++count == QUERY_BATCH_SIZE) {
                        loadZones(chunk);
                        // The recursive call writes zones into the chunk, so putAll copies them
                        // back; without it the caller would keep only nulls for every key.
                        array.putAll(chunk);
                        chunk = new LongSparseArray<>(QUERY_BATCH_SIZE);
                        continue chunks;
                    }
                }
                if (count > 0) {
                    loadZones(chunk);
                    // The last partial chunk is copied back the same way.
                    array.putAll(chunk);
                }
                // Chunked maps never reach the single-query path.
                return;
            }
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // Selects every zone column for the given notification or event ids.
        builder.append("SELECT `zoneId`,`correspondingNotificationId`,`id`,`name`,`customData` FROM `zone_info` WHERE `correspondingNotificationId` IN (");
        int size = array.size();
        StringUtil.appendPlaceholders(builder, size);
        // One bound argument per key, matching the placeholders appended above.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size + 0);
        int argIndex = 1;
        for (int i = 0; i < array.size(); i++) {
            query.bindLong(argIndex, array.keyAt(i));
            argIndex++;
        }
        // A plain query; this loader starts no nested queries while the cursor is open.
        Cursor cursor = DBUtil.query(__db, query, false, null);
        try {
            // A -1 index leaves every value in the map null.
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            if (columnIndex == -1) {
                return;
            }
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "zoneId");
            int columnIndexOrThrow1 = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingNotificationId");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "customData");
            while (cursor.moveToNext()) {
                // The key is read through the lookup index; the notification id below is read
                // again for the entity itself.
                long key = cursor.getLong(columnIndex);
                // containsKey rather than a null check, because every key still maps to null until
                // its zone is found.
                if (array.containsKey(key)) {
                    long notificationId = cursor.getLong(columnIndexOrThrow1);
                    String id = cursor.isNull(columnIndexOrThrow2) ? null : cursor.getString(columnIndexOrThrow2);
                    // The zone UUID column is parsed back into a UUID.
                    UUID uuid = __uuidConverter.parseUuid(id);
                    String name = cursor.isNull(columnIndexOrThrow3) ? null : cursor.getString(columnIndexOrThrow3);
                    String customData = cursor.isNull(columnIndexOrThrow4) ? null : cursor.getString(columnIndexOrThrow4);
                    // customData is rebuilt into a map by the map converter.
                    Map<String, String> map = __mapConverter.parseMetaData(customData);
                    // The constructor lacks zoneId, which is set on the next line so that
                    // deleteZoneInfo can later match the row.
                    ZoneInfoEntity zoneInfo = new ZoneInfoEntity(notificationId, uuid, name, map);
                    zoneInfo.setZoneId(cursor.getLong(columnIndexOrThrow));
                    // put replaces, so if several zone rows share one key, the last one the cursor
                    // returns is kept.
                    array.put(key, zoneInfo);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts one notification row and returns insertAndReturnId's result, the id of the inserted
     * row, so an entity sent with id 0 reports the id the row was stored under.
     */
    @Override
    public Object insertNotificationEvent(NotificationEventEntity notificationEvent, Continuation<? super Long> continuation) {
        // The true flag marks the callable as transactional for CoroutinesRoom; the callable still
        // begins and ends its own transaction below.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // If the insert throws, setTransactionSuccessful is skipped and endTransaction
                // rolls the insert back before the exception reaches the caller.
                PointDao.this.__db.beginTransaction();
                try {
                    long insertAndReturnId = PointDao.this.__insertionAdapterOfNotificationEventEntity.insertAndReturnId(notificationEvent);
                    // Marked successful only after the insert returns, so the commit happens in
                    // endTransaction.
                    PointDao.this.__db.setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    // endTransaction runs on every path and commits only when the transaction was
                    // marked successful.
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes beacon lost rows for every entity in the list within one transaction. Each entity
     * removes all rows sharing its triggerId; an empty list changes nothing.
     */
    @Override
    public Object deleteEvents(List<BeaconLostEntity> events, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // handleMultiple runs the delete once per element, and all deletes commit or
                    // roll back together.
                    PointDao.this.__deletionAdapterOfBeaconLostEntity.handleMultiple(events);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes fence entered rows, one triggerId per entity, in one transaction.
     */
    @Override
    public Object deletePendingNotifications(List<FenceEnteredEntity> events, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // A failure on any element rolls back the deletes already made for earlier
                    // elements.
                    PointDao.this.__deletionAdapterOfFenceEnteredEntity.handleMultiple(events);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes fence exited rows by triggerId for each entity in the list, in one transaction.
     */
    @Override
    public Object deleteFences(List<FenceExitedEntity> fences, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // All deletes in the list share the outer transaction.
                    PointDao.this.__deletionAdapterOfFenceExitedEntity.handleMultiple(fences);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes location rows by locationId for each entity, in one transaction.
     */
    @Override
    public Object deleteLocations(List<LocationDetailsEntity> locations, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // Entities must carry their stored locationId; an entity never read from or
                    // written to the table keeps id 0.
                    PointDao.this.__deletionAdapterOfLocationDetailsEntity.handleMultiple(locations);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Reads every notification row with its zone info, app info, device info and four event lists,
     * each event carrying its own locations and app state. The parent query, every relation query
     * and the assembly run in one transaction, so all of them read the same state.
     */
    @Override
    public Object getNotificationEvents(Continuation<? super List<NotificationWithRelationships>> continuation) {
        // No arguments: the whole notification table is read.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity", 0);
        // The signal is passed to CoroutinesRoom.execute so the read can be cancelled along with
        // the calling coroutine.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<List<NotificationWithRelationships>>() {
            @Override
            public List<NotificationWithRelationships> call() throws Exception {
                // The transaction spans both cursor passes and every loader call.
                PointDao.this.__db.beginTransaction();
                List<NotificationWithRelationships> list;
                try {
                    // The third argument is true here and in every reader that runs relation
                    // queries while its cursor is open; the loaders that start no further queries
                    // pass false.
                    Cursor cursor = DBUtil.query(PointDao.this.__db, query, true, null);
                    try {
                        // Column indexes are looked up by name and throw if a column is missing,
                        // so a schema change shows up here.
                        int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        int columnIndexOrThrow1 = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        // The maps hold zone info, app info in deviceInfoArray, device info in
                        // deviceStateArray, fence entered lists, fence exited lists in
                        // triggerEventArray, beacon detected lists and beacon lost lists in
                        // beaconEventArray, all keyed by notificationId.
                        LongSparseArray zoneInfoArray = new LongSparseArray<>();
                        LongSparseArray deviceInfoArray = new LongSparseArray<>();
                        LongSparseArray deviceStateArray = new LongSparseArray<>();
                        LongSparseArray fenceEventArray = new LongSparseArray<>();
                        LongSparseArray triggerEventArray = new LongSparseArray<>();
                        LongSparseArray beaconDetectedArray = new LongSparseArray<>();
                        LongSparseArray beaconEventArray = new LongSparseArray<>();
                        // First pass collects the notification ids for the relation queries.
                        while (cursor.moveToNext()) {
                            // Single-valued relations are seeded with null; putting the same key
                            // again overwrites null with null.
                            zoneInfoArray.put(cursor.getLong(columnIndexOrThrow), null);
                            deviceInfoArray.put(cursor.getLong(columnIndexOrThrow), null);
                            deviceStateArray.put(cursor.getLong(columnIndexOrThrow), null);
                            // List relations receive one empty list per key; the null check keeps
                            // a repeated key from replacing a list already made.
                            long fenceKey = cursor.getLong(columnIndexOrThrow);
                            if ((ArrayList) fenceEventArray.get(fenceKey) == null) {
                                fenceEventArray.put(fenceKey, new ArrayList<>());
                            }
                            long triggerKey = cursor.getLong(columnIndexOrThrow);
                            if ((ArrayList) triggerEventArray.get(triggerKey) == null) {
                                triggerEventArray.put(triggerKey, new ArrayList<>());
                            }
                            long beaconDetectedKey = cursor.getLong(columnIndexOrThrow);
                            if ((ArrayList) beaconDetectedArray.get(beaconDetectedKey) == null) {
                                beaconDetectedArray.put(beaconDetectedKey, new ArrayList<>());
                            }
                            long beaconEventKey = cursor.getLong(columnIndexOrThrow);
                            if ((ArrayList) beaconEventArray.get(beaconEventKey) == null) {
                                beaconEventArray.put(beaconEventKey, new ArrayList<>());
                            }
                        }
                        // Rewinds to before the first row so the second loop starts again from row
                        // one.
                        cursor.moveToPosition(-1);
                        // Each loader queries its table for all keys at once, in chunks beyond 999
                        // keys, and fills these maps in place.
                        PointDao.this.loadZones(zoneInfoArray);
                        PointDao.this.loadAppInfos(deviceInfoArray);
                        PointDao.this.loadDeviceInfos(deviceStateArray);
                        // Fence entered and fence exited events are loaded with their own
                        // locations and app state by nested loader calls.
                        PointDao.this.loadFenceEnteredEvents(fenceEventArray);
                        PointDao.this.loadFenceExitedEvents(triggerEventArray);
                        PointDao.this.loadBeaconsDetected(beaconDetectedArray);
                        PointDao.this.loadBeaconLostGroups(beaconEventArray);
                        // Sized to the row count, since each parent row yields exactly one
                        // wrapper.
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            NotificationEventEntity notification;
                            // The parent entity is null only when all seven columns are NULL; the
                            // wrapper is still added, with its relations.
                            if (cursor.isNull(columnIndexOrThrow) && cursor.isNull(columnIndexOrThrow1)
                                    && cursor.isNull(columnIndexOrThrow2) && cursor.isNull(columnIndexOrThrow3)
                                    && (cursor.isNull(columnIndexOrThrow4)
                                    && (cursor.isNull(columnIndexOrThrow5) && cursor.isNull(columnIndexOrThrow6)))) {
                                notification = null;
                            } else {
                                String triggerChainId;
                                // triggerChainId is read as text and parsed into a UUID; NULL
                                // stays null through the converter call.
                                if (cursor.isNull(columnIndexOrThrow1)) {
                                    triggerChainId = null;
                                } else {
                                    triggerChainId = cursor.getString(columnIndexOrThrow1);
                                }
                                UUID triggerChainUuid = PointDao.this.__uuidConverter.parseUuid(triggerChainId);
                                String notificationType = cursor.isNull(columnIndexOrThrow2) ? null
                                        : cursor.getString(columnIndexOrThrow2);
                                // The stored type string goes back through the type converter.
                                NotificationType type = PointDao.this.__notificationTypeConverter.toNotificationType(notificationType);
                                String installRef = cursor.isNull(columnIndexOrThrow3) ? null
                                        : cursor.getString(columnIndexOrThrow3);
                                UUID installRefUuid = PointDao.this.__uuidConverter.parseUuid(installRef);
                                String projectId = cursor.isNull(columnIndexOrThrow4) ? null
                                        : cursor.getString(columnIndexOrThrow4);
                                UUID projectUuid = PointDao.this.__uuidConverter.parseUuid(projectId);
                                // retryCount is read as a primitive int with no null test.
                                int retryCount = cursor.getInt(columnIndexOrThrow5);
                                Long submissionTime = cursor.isNull(columnIndexOrThrow6) ? null
                                        : Long.valueOf(cursor.getLong(columnIndexOrThrow6));
                                Instant instant = PointDao.this.__instantConverter.toInstant(submissionTime);
                                // The constructor takes no id, so setNotificationId restores it
                                // from the same column used as the map key.
                                notification = new NotificationEventEntity(triggerChainUuid, type, installRefUuid, projectUuid, retryCount, instant);
                                notification.setNotificationId(cursor.getLong(columnIndexOrThrow));
                            }
                            // zoneInfo, appInfo and deviceInfo stay null when no related row
                            // was found.
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfoArray.get(cursor.getLong(columnIndexOrThrow));
                            AppInfoEntity appInfo = (AppInfoEntity) deviceInfoArray.get(cursor.getLong(columnIndexOrThrow));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceStateArray.get(cursor.getLong(columnIndexOrThrow));
                            // The empty-list fallbacks only matter for a key missing from the
                            // first pass, and the first pass gave every key a list.
                            ArrayList fenceEvents = (ArrayList) fenceEventArray.get(cursor.getLong(columnIndexOrThrow));
                            if (fenceEvents == null) {
                                fenceEvents = new ArrayList<>();
                            }
                            ArrayList triggerEvents = (ArrayList) triggerEventArray.get(cursor.getLong(columnIndexOrThrow));
                            if (triggerEvents == null) {
                                triggerEvents = new ArrayList<>();
                            }
                            ArrayList beaconDetectedEvents = (ArrayList) beaconDetectedArray.get(cursor.getLong(columnIndexOrThrow));
                            if (beaconDetectedEvents == null) {
                                beaconDetectedEvents = new ArrayList<>();
                            }
                            ArrayList beaconEvents = (ArrayList) beaconEventArray.get(cursor.getLong(columnIndexOrThrow));
                            if (beaconEvents == null) {
                                beaconEvents = new ArrayList<>();
                            }
                            // Event lists are passed as the very objects the loaders filled.
                            list.add(new NotificationWithRelationships(notification, zoneInfo, appInfo, deviceInfo,
                                    fenceEvents, triggerEvents, beaconDetectedEvents, beaconEvents));
                        }
                        // Marked successful only after every row is built; an exception before
                        // this rolls everything back and propagates.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        // The cursor is closed and the acquired query released for reuse on every
                        // path.
                        cursor.close();
                        query.release();
                    }
                } finally {
                    // Ending the read transaction after success commits it; nothing was written,
                    // so this only releases it.
                    PointDao.this.__db.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Reads every pending beacon with the zone info and the single beacon detected record whose
     * correspondingNotificationId equals the pending row's eventId.
     */
    @Override
    public Object getPendingBeacons(Continuation<? super List<PendingBeaconWithRelationships>> continuation) {
        // The whole pending_beacon table is read.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_beacon", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<List<PendingBeaconWithRelationships>>() {
            @Override
            public List<PendingBeaconWithRelationships> call() throws Exception {
                PointDao.this.__db.beginTransaction();
                List<PendingBeaconWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.__db, query, true, null);
                    try {
                        int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int columnIndexOrThrow1 = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        LongSparseArray zoneInfoArray = new LongSparseArray<>();
                        // This map holds one BeaconDetectedWithRelationships per key, filled by
                        // attachBeaconDetections, unlike the list maps that loadBeaconsDetected
                        // appends to.
                        LongSparseArray beaconDetectedArray = new LongSparseArray<>();
                        // First pass collects the event ids for the relation queries.
                        while (cursor.moveToNext()) {
                            // A pending beacon has no id of its own in the columns read here, so
                            // eventId is the key. loadZones matches it against
                            // zone_info.correspondingNotificationId.
                            zoneInfoArray.put(cursor.getLong(columnIndexOrThrow2), null);
                            beaconDetectedArray.put(cursor.getLong(columnIndexOrThrow2), null);
                        }
                        // Rewinds after the key pass so the build pass sees every row again.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadZones(zoneInfoArray);
                        // Beacon detections come with their locations and app state, through the
                        // nested loaders.
                        PointDao.this.attachBeaconDetections(beaconDetectedArray);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            PendingBeaconEntity pendingBeacon;
                            // All three columns NULL gives a null pending entity; the wrapper is
                            // still added.
                            if (cursor.isNull(columnIndexOrThrow) && cursor.isNull(columnIndexOrThrow1)
                                    && cursor.isNull(columnIndexOrThrow2)) {
                                pendingBeacon = null;
                            } else {
                                String triggerChainId = cursor.isNull(columnIndexOrThrow) ? null
                                        : cursor.getString(columnIndexOrThrow);
                                UUID uuid = PointDao.this.__uuidConverter.parseUuid(triggerChainId);
                                String spatialObject = cursor.isNull(columnIndexOrThrow1) ? null
                                        : cursor.getString(columnIndexOrThrow1);
                                // The stored text is parsed back into an ISpatialObject.
                                ISpatialObject object = PointDao.this.__spatialObjectConverter.parseSpatialObject(spatialObject);
                                long eventId = cursor.getLong(columnIndexOrThrow2);
                                // The pending entity's constructor takes eventId directly; no
                                // separate id needs setting.
                                pendingBeacon = new PendingBeaconEntity(uuid, object, eventId);
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfoArray.get(cursor.getLong(columnIndexOrThrow2));
                            // Null when no event_beacon_detected row points at this eventId.
                            BeaconDetectedWithRelationships beaconDetected = (BeaconDetectedWithRelationships) beaconDetectedArray.get(cursor.getLong(columnIndexOrThrow2));
                            list.add(new PendingBeaconWithRelationships(pendingBeacon, zoneInfo, beaconDetected));
                        }
                        // Marked successful after all wrappers are built.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return list;
            }
        }, continuation);
    }
    /**
     * Reads every pending fence with its zone info and the list of fence entered events whose
     * correspondingNotificationId equals the pending row's eventId.
     */
    @Override
    public Object getPendingFences(Continuation<? super List<PendingFenceWithRelationships>> continuation) {
        // The whole pending_fence table is read.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_fence", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<List<PendingFenceWithRelationships>>() {
            @Override
            public List<PendingFenceWithRelationships> call() throws Exception {
                PointDao.this.__db.beginTransaction();
                List<PendingFenceWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.__db, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        LongSparseArray zones = new LongSparseArray<>();
                        LongSparseArray fenceEnteredEvents = new LongSparseArray<>();
                        // First pass: each eventId becomes a key in both maps, the second getting
                        // an empty list once.
                        while (cursor.moveToNext()) {
                            zones.put(cursor.getLong(eventIdIndex), null);
                            long eventId = cursor.getLong(eventIdIndex);
                            if ((ArrayList) fenceEnteredEvents.get(eventId) == null) {
                                fenceEnteredEvents.put(eventId, new ArrayList<>());
                            }
                        }
                        // Rewinds before building the result.
                        cursor.moveToPosition(-1);
                        // Zones are matched against zone_info.correspondingNotificationId using
                        // the eventId keys.
                        PointDao.this.loadZones(zones);
                        // The fence entered events arrive with their own locations and app state.
                        PointDao.this.loadFenceEnteredEvents(fenceEnteredEvents);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            PendingFenceEntity pendingFence;
                            // A row with all three columns NULL yields a null pending entity.
                            if (cursor.isNull(triggerChainIdIndex) && cursor.isNull(spatialObjectIndex)
                                    && cursor.isNull(eventIdIndex)) {
                                pendingFence = null;
                            } else {
                                String triggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null
                                        : cursor.getString(triggerChainIdIndex);
                                UUID triggerChainId = PointDao.this.__uuidConverter.parseUuid(triggerChainIdValue);
                                String spatialObjectValue = cursor.isNull(spatialObjectIndex) ? null
                                        : cursor.getString(spatialObjectIndex);
                                ISpatialObject spatialObject = PointDao.this.__spatialObjectConverter.parseSpatialObject(spatialObjectValue);
                                long eventId = cursor.getLong(eventIdIndex);
                                pendingFence = new PendingFenceEntity(triggerChainId, spatialObject, eventId);
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zones.get(cursor.getLong(eventIdIndex));
                            // The list is the same object loadFenceEnteredEvents appended to; the
                            // fallback only covers a missing key.
                            ArrayList events = (ArrayList) fenceEnteredEvents.get(cursor.getLong(eventIdIndex));
                            if (events == null) {
                                events = new ArrayList<>();
                            }
                            list.add(new PendingFenceWithRelationships(pendingFence, zoneInfo, events));
                        }
                        // Committed only after every wrapper is built.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Appends to each key's list one BeaconDetectedWithRelationships per event_beacon_detected row
     * whose correspondingNotificationId equals that key, each with locations and app state found
     * through its triggerId.
     */
    private void loadBeaconsDetected(LongSparseArray<ArrayList<BeaconDetectedWithRelationships>> array) {
        if (array.isEmpty()) {
            return;
        }
        // index serves as the counter of the bind loop further down; the chunk path keeps its own
        // position counter.
        int size = array.size();
        int index = 0;
        // SQLite limits the number of bound variables, so large key sets are loaded in batches of 999
        if (size > QUERY_BATCH_SIZE) {
            // The batch holds the caller's lists, so appended rows reach the caller without
            // copying back.
            LongSparseArray<ArrayList<BeaconDetectedWithRelationships>> batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
            int total = array.size();
            int position = 0;
            outer: while (true) {
                int batchSize = 0;
                while (position < total) {
                    batch.put(array.keyAt(position), array.valueAt(position));
                    position++;
                    // When the batch reaches 999 keys it is loaded and replaced, and continue
                    // outer starts a fresh count.
                    if (++batchSize == QUERY_BATCH_SIZE) {
                        loadBeaconsDetected(batch);
                        batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
                        continue outer;
                    }
                }
                // The last, partial batch is loaded only when it holds keys.
                if (batchSize > 0) {
                    loadBeaconsDetected(batch);
                }
                return;
            }
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // Selects every beacon detected column for the given ids.
        builder.append("SELECT `correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`eventTime`,`localEventTime`,`triggerId` FROM `event_beacon_detected` WHERE `correspondingNotificationId` IN (");
        int keyCount = array.size();
        StringUtil.appendPlaceholders(builder, keyCount);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), keyCount + 0);
        int argIndex = 1;
        for (; index < array.size(); index++) {
            query.bindLong(argIndex, array.keyAt(index));
            argIndex++;
        }
        // true here because loadLocations and loadAppStatesByTrigger run their own queries while
        // this cursor stays open.
        Cursor cursor = DBUtil.query(__db, query, true, null);
        try {
            // With no key column, no list is filled.
            int keyIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            if (keyIndex == -1) {
                return;
            }
            int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingNotificationId");
            int beaconIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "beaconId");
            int beaconNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "beaconName");
            int proximityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "proximity");
            int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
            int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
            int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
            // Second-level maps keyed by triggerId: locations as lists, app states as single
            // values.
            LongSparseArray<ArrayList<LocationDetailsEntity>> locations = new LongSparseArray<>();
            LongSparseArray<AppStateEntity> appStates = new LongSparseArray<>();
            // First pass over the event rows gathers their trigger ids.
            while (cursor.moveToNext()) {
                long triggerId = cursor.getLong(triggerIdIndex);
                if ((ArrayList<LocationDetailsEntity>) locations.get(triggerId) == null) {
                    locations.put(triggerId, new ArrayList<>());
                }
                appStates.put(cursor.getLong(triggerIdIndex), null);
            }
            // Declared outside the loop so a row that fails the null test leaves it null; see the
            // reset below.
            BeaconDetectedEntity beaconDetected = null;
            // Rewinds so the build loop walks the same rows again.
            cursor.moveToPosition(-1);
            loadLocations(locations);
            loadAppStatesByTrigger(appStates);
            while (cursor.moveToNext()) {
                // Rows for keys without a list are skipped.
                ArrayList<BeaconDetectedWithRelationships> list = array.get(cursor.getLong(keyIndex));
                if (list != null) {
                    // The test reads "any column not NULL", which has the same outcome as the
                    // all-NULL test elsewhere: only an all-NULL row gives a null entity.
                    if (!cursor.isNull(notificationIdIndex) || !cursor.isNull(beaconIdIndex)
                            || !cursor.isNull(beaconNameIndex) || !cursor.isNull(proximityIndex)
                            || !cursor.isNull(eventTimeIndex) || !cursor.isNull(localEventTimeIndex)
                            || !cursor.isNull(triggerIdIndex)) {
                        long notificationId = cursor.getLong(notificationIdIndex);
                        String beaconIdValue = cursor.isNull(beaconIdIndex) ? null : cursor.getString(beaconIdIndex);
                        UUID beaconId = __uuidConverter.parseUuid(beaconIdValue);
                        String beaconName = cursor.isNull(beaconNameIndex) ? null : cursor.getString(beaconNameIndex);
                        String proximityValue = cursor.isNull(proximityIndex) ? null : cursor.getString(proximityIndex);
                        // The proximity string becomes a Proximity through its converter.
                        Proximity proximity = __proximityConverter.toProximity(proximityValue);
                        Long eventTimeValue = cursor.isNull(eventTimeIndex) ? null
                                : Long.valueOf(cursor.getLong(eventTimeIndex));
                        Instant eventTime = __instantConverter.toInstant(eventTimeValue);
                        String localEventTime = cursor.isNull(localEventTimeIndex) ? null : cursor.getString(localEventTimeIndex);
                        long triggerId = cursor.getLong(triggerIdIndex);
                        beaconDetected = new BeaconDetectedEntity(notificationId, beaconId, beaconName, proximity, eventTime, localEventTime, triggerId);
                    }
                    // Locations are looked up by this row's trigger id; several events with one
                    // trigger id share one list.
                    ArrayList<LocationDetailsEntity> locationList = locations.get(cursor.getLong(triggerIdIndex));
                    if (locationList == null) {
                        locationList = new ArrayList<>();
                    }
                    // Null when no app_state row has this trigger id.
                    AppStateEntity appState = appStates.get(cursor.getLong(triggerIdIndex));
                    list.add(new BeaconDetectedWithRelationships(beaconDetected, locationList, appState));
                    // Reset after each add; without it a following all-NULL row would reuse this
                    // row's entity.
                    beaconDetected = null;
                }
            }
        } finally {
            // Closed on every path, including the early return.
            cursor.close();
        }
    }

    /**
     * Inserts one lifecycle notification and returns the id of the inserted row; an id of 0 is
     * sent as NULL by nullif.
     */
    @Override
    public Object insertLifecycleNotification(LifecycleNotificationEventEntity entity, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // The insert is the only statement in this transaction.
                    long insertAndReturnId = PointDao.this.__insertionAdapterOfLifecycleNotificationEventEntity.insertAndReturnId(entity);
                    PointDao.this.__db.setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Updates the notification row whose notificationId equals the entity's, rewriting all seven
     * columns; with no such row nothing changes.
     */
    @Override
    public Object updateTriggerRecord(NotificationEventEntity entity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // handle runs the UPDATE once; its row count is not used.
                    PointDao.this.__updateAdapterOfNotificationEventEntity.handle(entity);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Reads lifecycle events whose eventTime is strictly before the given instant, each with the
     * app state found through its triggerId.
     */
    @Override
    public Object getLifecycleEventsBefore(Instant instant, Continuation<? super List<LifecycleEventWithRelationships>> continuation) {
        // Strictly earlier: an event at exactly the given instant is not returned.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_lifecycle WHERE eventTime < ?", 1);
        // If the converter yields null, the parameter is NULL, and eventTime < NULL is never true
        // in SQL, so the list is empty.
        Long timestamp = __instantConverter.toEpochMillis(instant);
        if (timestamp == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, timestamp);
        }
        // The signal ties the read to the calling coroutine's cancellation.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<List<LifecycleEventWithRelationships>>() {
            @Override
            public List<LifecycleEventWithRelationships> call() throws Exception {
                PointDao.this.__db.beginTransaction();
                List<LifecycleEventWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.__db, query, true, null);
                    try {
                        int eventTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventType");
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor,
                                "correspondingNotificationId");
                        int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
                        int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
                        int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
                        // App states keyed by triggerId; this reader has only one level of
                        // relation.
                        LongSparseArray appStates = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            appStates.put(cursor.getLong(triggerIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        // One query loads the app states for every trigger id found in the first
                        // pass.
                        PointDao.this.loadAppStatesByTrigger(appStates);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            LifecycleEventEntity lifecycleEvent;
                            // All five columns NULL gives a null event; the wrapper is still
                            // added.
                            if (cursor.isNull(eventTypeIndex) && cursor.isNull(notificationIdIndex)
                                    && cursor.isNull(eventTimeIndex) && cursor.isNull(localEventTimeIndex)
                                    && cursor.isNull(triggerIdIndex)) {
                                lifecycleEvent = null;
                            } else {
                                String eventTypeValue = cursor.isNull(eventTypeIndex) ? null
                                        : cursor.getString(eventTypeIndex);
                                // The stored event type string goes back through __enumConverter.
                                TriggerEvent.Type type = PointDao.this.__enumConverter.toType(eventTypeValue);
                                long notificationId = cursor.getLong(notificationIdIndex);
                                Long eventTimeValue = cursor.isNull(eventTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(eventTimeIndex));
                                Instant eventTime = PointDao.this.__instantConverter.toInstant(eventTimeValue);
                                String localEventTime = cursor.isNull(localEventTimeIndex) ? null
                                        : cursor.getString(localEventTimeIndex);
                                long triggerId = cursor.getLong(triggerIdIndex);
                                lifecycleEvent = new LifecycleEventEntity(type, notificationId, eventTime, localEventTime, triggerId);
                            }
                            // Null when no app_state row matches the trigger id.
                            AppStateEntity appState = (AppStateEntity) appStates.get(cursor.getLong(triggerIdIndex));
                            list.add(new LifecycleEventWithRelationships(lifecycleEvent, appState));
                        }
                        // Committed once all rows are built.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Reads every lifecycle notification with its app info, device info and one lifecycle event,
     * all matched on notificationId.
     */
    @Override
    public Object getLifecycleNotificationEvents(Continuation<? super List<LifecycleNotificationWithRelationships>> continuation) {
        // The whole lifecycle_notification_event_entity table is read.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<List<LifecycleNotificationWithRelationships>>() {
            @Override
            public List<LifecycleNotificationWithRelationships> call() throws Exception {
                PointDao.this.__db.beginTransaction();
                List<LifecycleNotificationWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.__db, query, true, null);
                    try {
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
                        // All three maps hold single values keyed by notificationId; the lifecycle
                        // event map holds one event, not a list.
                        LongSparseArray appInfos = new LongSparseArray<>();
                        LongSparseArray deviceInfos = new LongSparseArray<>();
                        LongSparseArray lifecycleEvents = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            lifecycleEvents.put(cursor.getLong(notificationIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        // App info and device info are matched on correspondingNotificationId in
                        // their tables.
                        PointDao.this.loadAppInfos(appInfos);
                        PointDao.this.loadDeviceInfos(deviceInfos);
                        // loadLifecycleEvents replaces each null with one event and its app state;
                        // when several events share a notification id, the last row read is kept.
                        PointDao.this.loadLifecycleEvents(lifecycleEvents);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            LifecycleNotificationEventEntity notification;
                            // All seven columns NULL gives a null notification; the wrapper is
                            // still added.
                            if (cursor.isNull(notificationIdIndex) && cursor.isNull(notificationTypeIndex)
                                    && cursor.isNull(installRefIndex) && cursor.isNull(projectIdIndex)
                                    && cursor.isNull(retryCountIndex) && cursor.isNull(submissionTimeIndex)
                                    && cursor.isNull(lifecycleIdIndex)) {
                                notification = null;
                            } else {
                                String notificationTypeValue = cursor.isNull(notificationTypeIndex) ? null
                                        : cursor.getString(notificationTypeIndex);
                                NotificationType type = PointDao.this.__notificationTypeConverter.toNotificationType(notificationTypeValue);
                                String installRefValue = cursor.isNull(installRefIndex) ? null
                                        : cursor.getString(installRefIndex);
                                UUID installRef = PointDao.this.__uuidConverter.parseUuid(installRefValue);
                                String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                        : cursor.getString(projectIdIndex);
                                UUID projectId = PointDao.this.__uuidConverter.parseUuid(projectIdValue);
                                int retryCount = cursor.getInt(retryCountIndex);
                                Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(submissionTimeIndex));
                                Instant submissionTime = PointDao.this.__instantConverter.toInstant(submissionTimeValue);
                                String lifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null
                                        : cursor.getString(lifecycleIdIndex);
                                UUID lifecycleId = PointDao.this.__uuidConverter.parseUuid(lifecycleIdValue);
                                // The constructor takes no id; it is set from the notificationId
                                // column next.
                                notification = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionTime, lifecycleId);
                                notification.setNotificationId(cursor.getLong(notificationIdIndex));
                            }
                            AppInfoEntity appInfo = (AppInfoEntity) appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceInfos.get(cursor.getLong(notificationIdIndex));
                            // Null when no event_lifecycle row points at this notification.
                            LifecycleEventWithRelationships lifecycleEvent = (LifecycleEventWithRelationships) lifecycleEvents.get(cursor.getLong(notificationIdIndex));
                            list.add(new LifecycleNotificationWithRelationships(notification, appInfo, deviceInfo, lifecycleEvent));
                        }
                        // Committed after every row is built.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Inserts one fence entered row and returns the id of the inserted row;
     * correspondingNotificationId and triggerId are stored as the entity holds them.
     */
    @Override
    public Object insertFence(FenceEnteredEntity entity, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // A conflict aborts the insert and rolls back this transaction.
                    long insertAndReturnId = PointDao.this.__insertionAdapterOfFenceEnteredEntity.insertAndReturnId(entity);
                    PointDao.this.__db.setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts one lifecycle event and returns the id of the inserted row.
     */
    @Override
    public Object insertLifecycleEvent(LifecycleEventEntity entity, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // The insert is the only statement in the transaction.
                    long insertAndReturnId = PointDao.this.__insertionAdapterOfLifecycleEventEntity.insertAndReturnId(entity);
                    PointDao.this.__db.setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Rewrites every column of the lifecycle notification whose notificationId equals the
     * entity's.
     */
    @Override
    public Object updateLifecycleNotification(LifecycleNotificationEventEntity entity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // handle runs the UPDATE once; with no matching row nothing changes.
                    PointDao.this.__updateAdapterOfLifecycleNotificationEventEntity.handle(entity);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }
    /**
     * Appends each matching fence entered row, with its locations and app state, to the list of
     * its correspondingNotificationId. Notification readers pass notification ids and pending
     * fence readers pass event ids as keys.
     */
    private void loadFenceEnteredEvents(LongSparseArray<ArrayList<FenceEnteredWithRelationships>> dataMap) {
        // An empty map runs no query.
        if (dataMap.isEmpty()) {
            return;
        }

        // SQLite limits the number of bound arguments, so large maps are loaded in batches
        if (dataMap.size() > QUERY_BATCH_SIZE) {
            // The batch holds the caller's lists, so nothing is copied back after each recursive
            // call.
            LongSparseArray<ArrayList<FenceEnteredWithRelationships>> batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
            int size = dataMap.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                batch.put(dataMap.keyAt(index), dataMap.valueAt(index));
                index++;
                // Resets count to zero rather than restarting a labelled loop; the effect matches
                // the other loaders.
                if (++count == QUERY_BATCH_SIZE) {
                    loadFenceEnteredEvents(batch);
                    batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
                    count = 0;
                }
            }
            // Example: 1200 ids give one call with 999 keys and a final call with 201.
            if (count > 0) {
                loadFenceEnteredEvents(batch);
            }
            // Keeps chunked maps from reaching the single-query path.
            return;
        }

        // The three appends build one SELECT over event_fence_entered with an IN list.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `correspondingNotificationId`,`fenceId`,`fenceName`,");
        _stringBuilder.append("`eventTime`,`localEventTime`,`triggerId` FROM `event_fence_entered` ");
        _stringBuilder.append("WHERE `correspondingNotificationId` IN (");
        int _inputSize = dataMap.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // One argument per key.
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Parameters start at 1 and follow the map's key order.
        for (int index = 0; index < dataMap.size(); index++) {
            _statement.bindLong(_argIndex, dataMap.keyAt(index));
            _argIndex++;
        }
        // true because nested loader queries run while this cursor is open.
        Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
            int cursorIndexOfNotificationId = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
            // -1 means the cursor has no correspondingNotificationId column, so no relation can be mapped
            if (cursorIndexOfNotificationId == -1) {
                return;
            }
            int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
            int _cursorIndexOfFenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "fenceId");
            int _cursorIndexOfFenceName = CursorUtil.getColumnIndexOrThrow(_cursor, "fenceName");
            int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
            int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
            int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
            // Second-level maps keyed by triggerId: locations as lists, app states as single
            // values.
            LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocations = new LongSparseArray<>();
            LongSparseArray<AppStateEntity> _collectionLocationsEventEnteredParent = new LongSparseArray<>();
            // First pass collects trigger ids from the event rows.
            while (_cursor.moveToNext()) {
                long _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
                if (_collectionLocations.get(_tmpKey) == null) {
                    _collectionLocations.put(_tmpKey, new ArrayList<>());
                }
                _collectionLocationsEventEnteredParent.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
            }
            // Rewinds before the build pass.
            _cursor.moveToPosition(-1);
            // Locations for every trigger id are loaded in one query, or in chunks beyond 999
            // keys.
            loadLocations(_collectionLocations);
            loadAppStatesByTrigger(_collectionLocationsEventEnteredParent);
            while (_cursor.moveToNext()) {
                // Rows whose notification id has no list in the map are skipped.
                ArrayList<FenceEnteredWithRelationships> _tmpItemParent = dataMap.get(_cursor.getLong(cursorIndexOfNotificationId));
                if (_tmpItemParent != null) {
                    FenceEnteredEntity _tmpEventEntered;
                    // All six columns NULL gives a null event entity, but the wrapper is still
                    // appended with its relations.
                    if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfFenceId)
                            && _cursor.isNull(_cursorIndexOfFenceName) && _cursor.isNull(_cursorIndexOfEventTime)
                            && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId)) {
                        _tmpEventEntered = null;
                    } else {
                        long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                        String _tmp = _cursor.isNull(_cursorIndexOfFenceId) ? null : _cursor.getString(_cursorIndexOfFenceId);
                        UUID _tmpFenceId = __uuidConverter.parseUuid(_tmp);
                        String _tmpFenceName = _cursor.isNull(_cursorIndexOfFenceName) ? null : _cursor.getString(_cursorIndexOfFenceName);
                        Long _tmpEventTime_ = _cursor.isNull(_cursorIndexOfEventTime) ? null
                                : Long.valueOf(_cursor.getLong(_cursorIndexOfEventTime));
                        Instant _tmpEventTime = __instantConverter.toInstant(_tmpEventTime_);
                        String _tmpLocalEventTime = _cursor.isNull(_cursorIndexOfLocalEventTime) ? null
                                : _cursor.getString(_cursorIndexOfLocalEventTime);
                        // triggerId is read as a primitive; it is also the key into both
                        // second-level maps.
                        long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                        _tmpEventEntered = new FenceEnteredEntity(_tmpCorrespondingNotificationId, _tmpFenceId, _tmpFenceName,
                                _tmpEventTime, _tmpLocalEventTime, _tmpTriggerId);
                    }
                    // Events sharing a trigger id share one location list.
                    ArrayList<LocationDetailsEntity> _tmpLocations = _collectionLocations.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    if (_tmpLocations == null) {
                        _tmpLocations = new ArrayList<>();
                    }
                    // Null when no app_state row has this trigger id.
                    AppStateEntity _tmpEventEnteredParent = _collectionLocationsEventEnteredParent.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    // Appending to the caller's list is this method's output.
                    _tmpItemParent.add(new FenceEnteredWithRelationships(_tmpEventEntered, _tmpLocations, _tmpEventEnteredParent));
                }
            }
        } finally {
            // Closed on every path.
            _cursor.close();
        }
    }

    /**
     * Appends each matching fence exited row, with its locations and app state, to the list of its
     * correspondingNotificationId.
     */
    private void loadFenceExitedEvents(LongSparseArray<ArrayList<FenceExitedWithRelationships>> dataMap) {
        // An empty map runs no query.
        if (dataMap.isEmpty()) {
            return;
        }

        // SQLite limits the number of bound arguments, so large maps are loaded in batches
        if (dataMap.size() > QUERY_BATCH_SIZE) {
            // The batch shares the caller's lists, so no copy back is needed.
            LongSparseArray<ArrayList<FenceExitedWithRelationships>> batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
            int size = dataMap.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                batch.put(dataMap.keyAt(index), dataMap.valueAt(index));
                index++;
                if (++count == QUERY_BATCH_SIZE) {
                    loadFenceExitedEvents(batch);
                    batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
                    count = 0;
                }
            }
            // The final partial batch is loaded only if non-empty.
            if (count > 0) {
                loadFenceExitedEvents(batch);
            }
            // Keeps chunked maps from reaching the single-query path.
            return;
        }

        // The three appends form one SELECT listing all nine fence exited columns.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `correspondingNotificationId`,`fenceId`,`fenceName`,`distance`,");
        _stringBuilder.append("`distanceRequired`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId`");
        _stringBuilder.append(" FROM `event_fence_exited` WHERE `correspondingNotificationId` IN (");
        int _inputSize = dataMap.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int index = 0; index < dataMap.size(); index++) {
            _statement.bindLong(_argIndex, dataMap.keyAt(index));
            _argIndex++;
        }
        // true because nested loaders query while this cursor is open.
        Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
            int cursorIndexOfNotificationId = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
            // -1 means the cursor has no correspondingNotificationId column, so no relation can be mapped
            if (cursorIndexOfNotificationId == -1) {
                return;
            }
            int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
            int _cursorIndexOfFenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "fenceId");
            int _cursorIndexOfFenceName = CursorUtil.getColumnIndexOrThrow(_cursor, "fenceName");
            int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
            int _cursorIndexOfDistanceRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceRequired");
            int _cursorIndexOfDwellTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dwellTime");
            int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
            int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
            int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
            // Trigger-keyed maps for the nested relations.
            LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocations = new LongSparseArray<>();
            LongSparseArray<AppStateEntity> _collectionLocationsEventExitedParent = new LongSparseArray<>();
            while (_cursor.moveToNext()) {
                long _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
                if (_collectionLocations.get(_tmpKey) == null) {
                    _collectionLocations.put(_tmpKey, new ArrayList<>());
                }
                _collectionLocationsEventExitedParent.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
            }
            // Rewinds after gathering trigger ids.
            _cursor.moveToPosition(-1);
            loadLocations(_collectionLocations);
            loadAppStatesByTrigger(_collectionLocationsEventExitedParent);
            while (_cursor.moveToNext()) {
                // Rows for keys without a list are skipped.
                ArrayList<FenceExitedWithRelationships> _tmpItemParent = dataMap.get(_cursor.getLong(cursorIndexOfNotificationId));
                if (_tmpItemParent != null) {
                    FenceExitedEntity _tmpEventExited;
                    // Only a row with all nine columns NULL gives a null event entity.
                    if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfFenceId)
                            && _cursor.isNull(_cursorIndexOfFenceName) && _cursor.isNull(_cursorIndexOfDistance)
                            && _cursor.isNull(_cursorIndexOfDistanceRequired) && _cursor.isNull(_cursorIndexOfDwellTime)
                            && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime)
                            && _cursor.isNull(_cursorIndexOfTriggerId)) {
                        _tmpEventExited = null;
                    } else {
                        long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                        String _tmp = _cursor.isNull(_cursorIndexOfFenceId) ? null : _cursor.getString(_cursorIndexOfFenceId);
                        UUID _tmpFenceId = __uuidConverter.parseUuid(_tmp);
                        String _tmpFenceName = _cursor.isNull(_cursorIndexOfFenceName) ? null : _cursor.getString(_cursorIndexOfFenceName);
                        // distance, distanceRequired and dwellTime are primitives read without a
                        // null test.
                        double _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                        double _tmpDistanceRequired = _cursor.getDouble(_cursorIndexOfDistanceRequired);
                        long _tmpDwellTime = _cursor.getLong(_cursorIndexOfDwellTime);
                        Long _tmpEventTime_ = _cursor.isNull(_cursorIndexOfEventTime) ? null
                                : Long.valueOf(_cursor.getLong(_cursorIndexOfEventTime));
                        Instant _tmpEventTime = __instantConverter.toInstant(_tmpEventTime_);
                        String _tmpLocalEventTime = _cursor.isNull(_cursorIndexOfLocalEventTime) ? null
                                : _cursor.getString(_cursorIndexOfLocalEventTime);
                        long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                        _tmpEventExited = new FenceExitedEntity(_tmpCorrespondingNotificationId, _tmpFenceId, _tmpFenceName,
                                _tmpDistance, _tmpDistanceRequired, _tmpDwellTime, _tmpEventTime, _tmpLocalEventTime, _tmpTriggerId);
                    }
                    ArrayList<LocationDetailsEntity> _tmpLocations = _collectionLocations.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    if (_tmpLocations == null) {
                        _tmpLocations = new ArrayList<>();
                    }
                    // Null when no app_state row has the trigger id.
                    AppStateEntity _tmpEventExitedParent = _collectionLocationsEventExitedParent.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    // Appended to the caller's list.
                    _tmpItemParent.add(new FenceExitedWithRelationships(_tmpEventExited, _tmpLocations, _tmpEventExitedParent));
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Puts into each notification id's slot one lifecycle event with its app state; keys without a
     * matching row stay null.
     */
    private void loadLifecycleEvents(LongSparseArray<LifecycleEventWithRelationships> dataMap) {
        // An empty map runs no query.
        if (dataMap.isEmpty()) {
            return;
        }

        // SQLite limits the number of bound arguments, so large maps are loaded in batches
        if (dataMap.size() > QUERY_BATCH_SIZE) {
            LongSparseArray<LifecycleEventWithRelationships> batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
            int size = dataMap.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                // Chunk values start null because results replace them rather than filling lists.
                batch.put(dataMap.keyAt(index), null);
                index++;
                if (++count == QUERY_BATCH_SIZE) {
                    loadLifecycleEvents(batch);
                    // The recursive call writes into the batch, so putAll copies the events back
                    // into the caller's map.
                    dataMap.putAll(batch);
                    batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
                    count = 0;
                }
            }
            if (count > 0) {
                loadLifecycleEvents(batch);
                // The final batch is copied back the same way.
                dataMap.putAll(batch);
            }
            return;
        }

        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The SELECT lists the five lifecycle event columns for the given notification ids.
        _stringBuilder.append("SELECT `eventType`,`correspondingNotificationId`,`eventTime`,");
        _stringBuilder.append("`localEventTime`,`triggerId`");
        _stringBuilder.append(" FROM `event_lifecycle` WHERE `correspondingNotificationId` IN (");
        int _inputSize = dataMap.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int index = 0; index < dataMap.size(); index++) {
            _statement.bindLong(_argIndex, dataMap.keyAt(index));
            _argIndex++;
        }
        // true because loadAppStatesByTrigger queries while this cursor is open.
        Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
            int cursorIndexOfNotificationId = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
            // -1 means the cursor has no correspondingNotificationId column, so no relation can be mapped
            if (cursorIndexOfNotificationId == -1) {
                return;
            }
            int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
            int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
            int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
            int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
            int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
            // App states keyed by triggerId.
            LongSparseArray<AppStateEntity> _collectionAppStateParent = new LongSparseArray<>();
            while (_cursor.moveToNext()) {
                _collectionAppStateParent.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
            }
            _cursor.moveToPosition(-1);
            // One query, or chunked queries, loads app states for every trigger id seen.
            loadAppStatesByTrigger(_collectionAppStateParent);
            while (_cursor.moveToNext()) {
                long _tmpRelationKey = _cursor.getLong(cursorIndexOfNotificationId);
                // containsKey, since every key still maps to null until filled.
                if (dataMap.containsKey(_tmpRelationKey)) {
                    LifecycleEventEntity _tmpEvent;
                    // All five columns NULL gives a null event, still wrapped and stored.
                    if (_cursor.isNull(_cursorIndexOfEventType) && _cursor.isNull(_cursorIndexOfCorrespondingNotificationId)
                            && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime)
                            && _cursor.isNull(_cursorIndexOfTriggerId)) {
                        _tmpEvent = null;
                    } else {
                        String _tmp = _cursor.isNull(_cursorIndexOfEventType) ? null : _cursor.getString(_cursorIndexOfEventType);
                        TriggerEvent.Type _tmpType = __enumConverter.toType(_tmp);
                        long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                        Long _tmpEventTime_ = _cursor.isNull(_cursorIndexOfEventTime) ? null
                                : Long.valueOf(_cursor.getLong(_cursorIndexOfEventTime));
                        Instant _tmpEventTime = __instantConverter.toInstant(_tmpEventTime_);
                        String _tmpLocalEventTime = _cursor.isNull(_cursorIndexOfLocalEventTime) ? null
                                : _cursor.getString(_cursorIndexOfLocalEventTime);
                        long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                        _tmpEvent = new LifecycleEventEntity(_tmpType, _tmpCorrespondingNotificationId, _tmpEventTime,
                                _tmpLocalEventTime, _tmpTriggerId);
                    }
                    // Null when no app_state row matches the trigger id.
                    AppStateEntity _tmpSetting = _collectionAppStateParent.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    // put replaces, so several events for one notification leave only the last row
                    // read.
                    dataMap.put(_tmpRelationKey, new LifecycleEventWithRelationships(_tmpEvent, _tmpSetting));
                }
            }
        } finally {
            // Closed on every path.
            _cursor.close();
        }
    }

    /**
     * Inserts one beacon detected row and returns the id of the inserted row; the parameter name
     * does not change which table is written.
     */
    @Override
    public Object insertFenceEnteredEvent(BeaconDetectedEntity foreground, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // A conflict aborts the insert and rolls back the transaction.
                    long _result = PointDao.this.__insertionAdapterOfBeaconDetectedEntity.insertAndReturnId(foreground);
                    PointDao.this.__db.setTransactionSuccessful();
                    return _result;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts one pending fence row and returns the id of the inserted row; the stored eventId is
     * the one the entity already carries.
     */
    @Override
    public Object insertTriggerEvent(PendingFenceEntity setting, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // The insert is the only statement in the transaction.
                    long _result = PointDao.this.__insertionAdapterOfPendingFenceEntity.insertAndReturnId(setting);
                    PointDao.this.__db.setTransactionSuccessful();
                    return _result;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Reads fence entered events strictly before the given instant, each with its locations and
     * app state.
     */
    @Override
    public Object getFenceEnteredBefore(Instant time, Continuation<? super List<FenceEnteredWithRelationships>> continuation) {
        // Rows at exactly the given instant are not returned.
        String _sql = "SELECT * FROM event_fence_entered WHERE eventTime < ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null converter result binds NULL, and eventTime < NULL matches no row, giving an empty
        // list.
        Long _tmpThreeTenValue = __instantConverter.toEpochMillis(time);
        if (_tmpThreeTenValue == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmpThreeTenValue);
        }
        // The signal lets the read be cancelled with the calling coroutine.
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, _cancellationSignal, new Callable<List<FenceEnteredWithRelationships>>() {
            @Override
            public List<FenceEnteredWithRelationships> call() throws Exception {
                PointDao.this.__db.beginTransaction();
                List<FenceEnteredWithRelationships> _result;
                try {
                    // true because loaders run while this cursor is open.
                    Cursor _cursor = DBUtil.query(PointDao.this.__db, _statement, true, null);
                    try {
                        int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
                        int _cursorIndexOfFenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "fenceId");
                        int _cursorIndexOfFenceName = CursorUtil.getColumnIndexOrThrow(_cursor, "fenceName");
                        int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
                        int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
                        int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
                        // Trigger-keyed maps filled by the nested loaders.
                        LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocations = new LongSparseArray<>();
                        LongSparseArray<AppStateEntity> _collectionLocationsEventEnteredParent = new LongSparseArray<>();
                        // First pass gathers every trigger id once.
                        while (_cursor.moveToNext()) {
                            long _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
                            if (_collectionLocations.get(_tmpKey) == null) {
                                _collectionLocations.put(_tmpKey, new ArrayList<>());
                            }
                            _collectionLocationsEventEnteredParent.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
                        }
                        // Rewinds before building the result.
                        _cursor.moveToPosition(-1);
                        PointDao.this.loadLocations(_collectionLocations);
                        PointDao.this.loadAppStatesByTrigger(_collectionLocationsEventEnteredParent);
                        // One wrapper per row.
                        _result = new ArrayList<>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            FenceEnteredEntity _tmpEventEntered;
                            // All six columns NULL gives a null event entity, still wrapped.
                            if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfFenceId)
                                    && _cursor.isNull(_cursorIndexOfFenceName) && _cursor.isNull(_cursorIndexOfEventTime)
                                    && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId)) {
                                _tmpEventEntered = null;
                            } else {
                                long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                                String _tmp = _cursor.isNull(_cursorIndexOfFenceId) ? null
                                        : _cursor.getString(_cursorIndexOfFenceId);
                                UUID _tmpFenceId = PointDao.this.__uuidConverter.parseUuid(_tmp);
                                String _tmpFenceName = _cursor.isNull(_cursorIndexOfFenceName) ? null
                                        : _cursor.getString(_cursorIndexOfFenceName);
                                Long _tmpEventTime_ = _cursor.isNull(_cursorIndexOfEventTime) ? null
                                        : Long.valueOf(_cursor.getLong(_cursorIndexOfEventTime));
                                Instant _tmpEventTime = PointDao.this.__instantConverter.toInstant(_tmpEventTime_);
                                String _tmpLocalEventTime = _cursor.isNull(_cursorIndexOfLocalEventTime) ? null
                                        : _cursor.getString(_cursorIndexOfLocalEventTime);
                                long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                                _tmpEventEntered = new FenceEnteredEntity(_tmpCorrespondingNotificationId, _tmpFenceId,
                                        _tmpFenceName, _tmpEventTime, _tmpLocalEventTime, _tmpTriggerId);
                            }
                            // Events sharing a trigger id share one location list.
                            ArrayList<LocationDetailsEntity> _tmpLocations = _collectionLocations.get(_cursor.getLong(_cursorIndexOfTriggerId));
                            if (_tmpLocations == null) {
                                _tmpLocations = new ArrayList<>();
                            }
                            AppStateEntity _tmpEventEnteredParent = _collectionLocationsEventEnteredParent.get(_cursor.getLong(_cursorIndexOfTriggerId));
                            // Each row's wrapper is added in cursor order.
                            _result.add(new FenceEnteredWithRelationships(_tmpEventEntered, _tmpLocations, _tmpEventEnteredParent));
                        }
                        // Marked successful once the list is complete.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        _cursor.close();
                        _statement.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return _result;
            }
        }, continuation);
    }
  /**
   * Appends each matching beacon lost row, with its locations and app state, to the list of its
   * correspondingNotificationId.
   */
  private void loadBeaconLostGroups(
      final LongSparseArray<ArrayList<BeaconLostWithRelationships>> _map) {
    // An empty map runs no query.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one query's bind parameters: load them in chunks.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // The inner map holds the caller's lists, so appended rows reach the caller directly.
      LongSparseArray<ArrayList<BeaconLostWithRelationships>> _tmpInnerMap = new LongSparseArray<ArrayList<BeaconLostWithRelationships>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is loaded, replaced and its counter reset.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          loadBeaconLostGroups(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<BeaconLostWithRelationships>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // The last, partial chunk is loaded only if non-empty.
      if (_tmpIndex > 0) {
        loadBeaconLostGroups(_tmpInnerMap);
      }
      // Keeps chunked maps from reaching the single-query path.
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects all eight beacon lost columns for the given ids.
    _stringBuilder.append("SELECT `correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId` FROM `event_beacon_lost` WHERE `correspondingNotificationId` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // true because nested loaders query while this cursor is open.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      final int itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
      // With no key column, nothing is appended.
      if (itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
      final int _cursorIndexOfBeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconId");
      final int _cursorIndexOfBeaconName = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconName");
      final int _cursorIndexOfProximity = CursorUtil.getColumnIndexOrThrow(_cursor, "proximity");
      final int _cursorIndexOfDwellTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dwellTime");
      final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
      final int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
      final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
      // Locations as lists and app states as single values, both keyed by triggerId.
      LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocation = new LongSparseArray<ArrayList<LocationDetailsEntity>>();
      LongSparseArray<AppStateEntity> _collectionAppState = new LongSparseArray<AppStateEntity>();
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
        // The list reference is kept so the put happens only once per trigger id.
        ArrayList<LocationDetailsEntity> _tmpLocationCollection = _collectionLocation.get(_tmpKey);
        if (_tmpLocationCollection == null) {
          _tmpLocationCollection = new ArrayList<LocationDetailsEntity>();
          _collectionLocation.put(_tmpKey, _tmpLocationCollection);
        }
        final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTriggerId);
        _collectionAppState.put(_tmpKey_1, null);
      }
      // Rewinds before building wrappers.
      _cursor.moveToPosition(-1);
      // One location query covers every trigger id, chunked beyond 999.
      loadLocations(_collectionLocation);
      loadAppStatesByTrigger(_collectionAppState);
      while (_cursor.moveToNext()) {
        final long _tmpKey_2 = _cursor.getLong(itemKeyIndex);
        // Rows whose key has no list are skipped.
        final ArrayList<BeaconLostWithRelationships> _tmpRelation = _map.get(_tmpKey_2);
        if (_tmpRelation != null) {
          final BeaconLostEntity _tmpBeaconLost;
          // All eight columns NULL gives a null event, still wrapped.
          if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfBeaconId) && _cursor.isNull(_cursorIndexOfBeaconName) && _cursor.isNull(_cursorIndexOfProximity) && _cursor.isNull(_cursorIndexOfDwellTime) && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId)) {
            _tmpBeaconLost = null;
          } else {
            final long _tmpCorrespondingNotificationId;
            _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
            final UUID _tmpBeaconId;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfBeaconId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfBeaconId);
            }
            _tmpBeaconId = __uuidConverter.parseUuid(_tmp);
            final String _tmpBeaconName;
            if (_cursor.isNull(_cursorIndexOfBeaconName)) {
              _tmpBeaconName = null;
            } else {
              _tmpBeaconName = _cursor.getString(_cursorIndexOfBeaconName);
            }
            final Proximity _tmpProximity;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfProximity)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfProximity);
            }
            _tmpProximity = __proximityConverter.toProximity(_tmp_1);
            final long _tmpDwellTime;
            // dwellTime is a primitive read without a null test.
            _tmpDwellTime = _cursor.getLong(_cursorIndexOfDwellTime);
            final Instant _tmpEventTime;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfEventTime)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfEventTime);
            }
            // A NULL eventTime reaches toInstant as null.
            _tmpEventTime = __instantConverter.toInstant(_tmp_2);
            final String _tmpLocalEventTime;
            if (_cursor.isNull(_cursorIndexOfLocalEventTime)) {
              _tmpLocalEventTime = null;
            } else {
              _tmpLocalEventTime = _cursor.getString(_cursorIndexOfLocalEventTime);
            }
            final long _tmpTriggerId;
            _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
            _tmpBeaconLost = new BeaconLostEntity(_tmpCorrespondingNotificationId,_tmpBeaconId,_tmpBeaconName,_tmpProximity,_tmpDwellTime,_tmpEventTime,_tmpLocalEventTime,_tmpTriggerId);
          }
          // Events with the same trigger id share one location list.
          final ArrayList<LocationDetailsEntity> _tmpLocation = _collectionLocation.get(_cursor.getLong(_cursorIndexOfTriggerId));
          final ArrayList<LocationDetailsEntity> _tmpLocationCollection_1;
          if (_tmpLocation != null) {
            _tmpLocationCollection_1 = _tmpLocation;
          } else {
            _tmpLocationCollection_1 = new ArrayList<LocationDetailsEntity>();
          }
          final AppStateEntity _tmpAppStateCollection;
          // Null when no app_state row has this trigger id.
          _tmpAppStateCollection = _collectionAppState.get(_cursor.getLong(_cursorIndexOfTriggerId));
          // Appended to the caller's list.
          _tmpRelation.add(new BeaconLostWithRelationships(_tmpBeaconLost,_tmpLocationCollection_1,_tmpAppStateCollection));
        }
      }
    } finally {
      // Closed on every path.
      _cursor.close();
    }
  }

  /**
   * Inserts one beacon lost row and returns the id of the inserted row.
   */
  @Override
  public Object insertBeaconLostEvent(final BeaconLostEntity beaconLostEntity,
      Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId yields a long that is boxed here to match the Callable's Long type.
          final Long _result = __insertionAdapterOfBeaconLostEntity.insertAndReturnId(beaconLostEntity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts one pending beacon row and returns the id of the inserted row; eventId is stored as
   * the entity holds it.
   */
  @Override
  public Object insertTriggerChain(final PendingBeaconEntity pendingBeaconEntity,
      Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // A conflict aborts the insert and the transaction rolls back.
          final Long _result = __insertionAdapterOfPendingBeaconEntity.insertAndReturnId(pendingBeaconEntity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts one location row and returns nothing, so the id chosen for a locationId of 0 is not
   * reported to the caller.
   */
  @Override
  public Object insertFenceTrigger(final LocationDetailsEntity locationDetailsEntity,
      Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // insert is used instead of insertAndReturnId because no id is returned.
          __insertionAdapterOfLocationDetailsEntity.insert(locationDetailsEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts one app_info row and returns nothing.
   */
  @Override
  public Object insertBeacon(final AppInfoEntity appInfoEntity,
      Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // appInfoId of 0 is sent as NULL by the adapter's nullif.
          __insertionAdapterOfAppInfoEntity.insert(appInfoEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts one fence exited row and returns the id of the inserted row.
   */
  @Override
  public Object insertRegion(final FenceExitedEntity fenceExitedEntity,
      Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // A conflict aborts the insert and rolls back the transaction.
          final Long _result = __insertionAdapterOfFenceExitedEntity.insertAndReturnId(fenceExitedEntity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts one device_info row and returns nothing.
   */
  @Override
  public Object insertSpatial(final DeviceInfoEntity deviceInfoEntity,
      Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // deviceInfoId of 0 is sent as NULL by the adapter's nullif.
          __insertionAdapterOfDeviceInfoEntity.insert(deviceInfoEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Inserts one app_state row synchronously on the calling thread, unlike the suspend writers
   * here.
   */
  @Override
  public void insertProximity(final AppStateEntity appStateEntity) {
    // Throws if called inside a suspending transaction, where a blocking call on this database
    // would not join that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // appStateId of 0 is sent as NULL; correspondingTriggerId must match the event it belongs
      // to.
      __insertionAdapterOfAppStateEntity.insert(appStateEntity);
      __db.setTransactionSuccessful();
    } finally {
      // Commits when marked successful; otherwise the insert is rolled back.
      __db.endTransaction();
    }
  }

  /**
   * Inserts one zone_info row and returns nothing.
   */
  @Override
  public Object insertEvent(final ZoneInfoEntity zoneInfoEntity,
      Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // zoneId of 0 is sent as NULL by nullif.
          __insertionAdapterOfZoneInfoEntity.insert(zoneInfoEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Deletes beacon detected rows by triggerId for each entity in the list, in one transaction.
   */
  @Override
  public Object deleteDeletables(final List<BeaconDetectedEntity> deletables,
      Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Every row sharing a listed trigger id is removed, and all deletes commit or roll back
          // together.
          __deletionAdapterOfBeaconDetectedEntity.handleMultiple(deletables);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Runs the inherited pending event insert inside one suspending transaction, so everything it
   * writes through this database commits or rolls back as a unit.
   */
  @Override
  public Object insertPendingEventInTransaction(final PendingEvent event,
      Continuation<? super Unit> $completion) {
    // withTransaction suspends until the block finishes, then commits, or rolls back if the block
    // throws.
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        // PointDao.super calls the BasePointDao implementation, not this override, which would
        // otherwise call itself.
        return PointDao.super.insertPendingEventInTransaction(event, __cont);
      }
    }, $completion);
  }

  /**
   * Reads beacon lost events strictly before the given instant, each with its locations and app
   * state.
   */
  @Override
  public Object getBeaconLostEventsBefore(final Instant timeStamp,
      Continuation<? super List<BeaconLostWithRelationships>> $completion) {
    // Rows at exactly the given instant are excluded.
    final String _sql = "SELECT * FROM event_beacon_lost WHERE eventTime < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    // A null converter result binds NULL, and the comparison then matches no row.
    _tmp = __instantConverter.toEpochMillis(timeStamp);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<BeaconLostWithRelationships>>() {
      @Override
      public List<BeaconLostWithRelationships> call() throws Exception {
        __db.beginTransaction();
        try {
          // true because nested loaders query while this cursor is open.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
            final int _cursorIndexOfBeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconId");
            final int _cursorIndexOfBeaconName = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconName");
            final int _cursorIndexOfProximity = CursorUtil.getColumnIndexOrThrow(_cursor, "proximity");
            final int _cursorIndexOfDwellTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dwellTime");
            final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
            final int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
            final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
            // Trigger-keyed maps for locations and app states.
            LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocation = new LongSparseArray<ArrayList<LocationDetailsEntity>>();
            LongSparseArray<AppStateEntity> _collectionAppState = new LongSparseArray<AppStateEntity>();
            // First pass gathers trigger ids.
            while (_cursor.moveToNext()) {
              final long _tmpKey;
              _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
              ArrayList<LocationDetailsEntity> _tmpLocationCollection = _collectionLocation.get(_tmpKey);
              if (_tmpLocationCollection == null) {
                _tmpLocationCollection = new ArrayList<LocationDetailsEntity>();
                _collectionLocation.put(_tmpKey, _tmpLocationCollection);
              }
              final long _tmpKey_1;
              _tmpKey_1 = _cursor.getLong(_cursorIndexOfTriggerId);
              _collectionAppState.put(_tmpKey_1, null);
            }
            // Rewinds before building wrappers.
            _cursor.moveToPosition(-1);
            loadLocations(_collectionLocation);
            loadAppStatesByTrigger(_collectionAppState);
            // One wrapper per row.
            final List<BeaconLostWithRelationships> _result = new ArrayList<BeaconLostWithRelationships>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final BeaconLostWithRelationships _item;
              final long _tmpKey_2;
              final BeaconLostEntity _tmpBeaconLost;
              // All eight columns NULL gives a null event, still wrapped.
              if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfBeaconId) && _cursor.isNull(_cursorIndexOfBeaconName) && _cursor.isNull(_cursorIndexOfProximity) && _cursor.isNull(_cursorIndexOfDwellTime) && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId)) {
                _tmpBeaconLost = null;
              } else {
                final long _tmpCorrespondingNotificationId;
                _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                final UUID _tmpBeaconId;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfBeaconId)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getString(_cursorIndexOfBeaconId);
                }
                _tmpBeaconId = __uuidConverter.parseUuid(_tmp_1);
                final String _tmpBeaconName;
                if (_cursor.isNull(_cursorIndexOfBeaconName)) {
                  _tmpBeaconName = null;
                } else {
                  _tmpBeaconName = _cursor.getString(_cursorIndexOfBeaconName);
                }
                final Proximity _tmpProximity;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfProximity)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getString(_cursorIndexOfProximity);
                }
                _tmpProximity = __proximityConverter.toProximity(_tmp_2);
                final long _tmpDwellTime;
                _tmpDwellTime = _cursor.getLong(_cursorIndexOfDwellTime);
                final Instant _tmpEventTime;
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfEventTime)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getLong(_cursorIndexOfEventTime);
                }
                _tmpEventTime = __instantConverter.toInstant(_tmp_3);
                final String _tmpLocalEventTime;
                if (_cursor.isNull(_cursorIndexOfLocalEventTime)) {
                  _tmpLocalEventTime = null;
                } else {
                  _tmpLocalEventTime = _cursor.getString(_cursorIndexOfLocalEventTime);
                }
                final long _tmpTriggerId;
                _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                _tmpBeaconLost = new BeaconLostEntity(_tmpCorrespondingNotificationId,_tmpBeaconId,_tmpBeaconName,_tmpProximity,_tmpDwellTime,_tmpEventTime,_tmpLocalEventTime,_tmpTriggerId);
              }
              final ArrayList<LocationDetailsEntity> _tmpLocation;
              // The trigger id is read again as the lookup key for locations.
              _tmpKey_2 = _cursor.getLong(_cursorIndexOfTriggerId);
              _tmpLocation = _collectionLocation.get(_tmpKey_2);
              final ArrayList<LocationDetailsEntity> _tmpLocationCollection_1;
              if (_tmpLocation != null) {
                _tmpLocationCollection_1 = _tmpLocation;
              } else {
                _tmpLocationCollection_1 = new ArrayList<LocationDetailsEntity>();
              }
              final AppStateEntity _tmpAppStateCollection;
              final long _tmpKey_3;
              _tmpKey_3 = _cursor.getLong(_cursorIndexOfTriggerId);
              // Null when no app_state row matches.
              _tmpAppStateCollection = _collectionAppState.get(_tmpKey_3);
              _item = new BeaconLostWithRelationships(_tmpBeaconLost,_tmpLocationCollection_1,_tmpAppStateCollection);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            // Returns from inside the try after marking success; the finally blocks still close
            // the cursor, release the query and end the transaction, which then commits.
            return _result;
          } finally {
            _cursor.close();
            // Released on every path.
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Reads the pending fence with the given eventId, with its zone info and fence entered events,
   * or null when no row has that eventId.
   */
  @Override
  public Object getPendingFenceByEventId(final long eventId,
      Continuation<? super PendingFenceWithRelationships> $completion) {
    // Filters on eventId, the key the pending fence deletion adapter also uses.
    final String _sql = "SELECT * FROM pending_fence WHERE eventId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is a primitive, so the parameter is never NULL.
    _statement.bindLong(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<PendingFenceWithRelationships>() {
      @Override
      public PendingFenceWithRelationships call() throws Exception {
        __db.beginTransaction();
        try {
          // true because nested loaders query while this cursor is open.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfTriggerChainId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerChainId");
            final int _cursorIndexOfSpatialObject = CursorUtil.getColumnIndexOrThrow(_cursor, "spatialObject");
            final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
            LongSparseArray<ZoneInfoEntity> _collectionZones = new LongSparseArray<ZoneInfoEntity>();
            LongSparseArray<ArrayList<FenceEnteredWithRelationships>> _collectionFenceEntries = new LongSparseArray<ArrayList<FenceEnteredWithRelationships>>();
            // The key pass covers every returned row even though only the first is used below.
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfEventId);
              _collectionZones.put(_tmpKey, null);
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfEventId);
              ArrayList<FenceEnteredWithRelationships> _tmpFenceEntriesCollection = _collectionFenceEntries.get(_tmpKey_1);
              if (_tmpFenceEntriesCollection == null) {
                _tmpFenceEntriesCollection = new ArrayList<FenceEnteredWithRelationships>();
                _collectionFenceEntries.put(_tmpKey_1, _tmpFenceEntriesCollection);
              }
            }
            _cursor.moveToPosition(-1);
            // Zones are matched on correspondingNotificationId using the eventId keys.
            loadZones(_collectionZones);
            // Fence entered events come with their own locations and app state.
            loadFenceEnteredEvents(_collectionFenceEntries);
            final PendingFenceWithRelationships _result;
            // Only the first row is turned into a result.
            if(_cursor.moveToFirst()) {
              final PendingFenceEntity _tmpFence;
              // All three columns NULL gives a null fence entity inside a non-null wrapper.
              if (_cursor.isNull(_cursorIndexOfTriggerChainId) && _cursor.isNull(_cursorIndexOfSpatialObject) && _cursor.isNull(_cursorIndexOfEventId)) {
                _tmpFence = null;
              } else {
                final UUID _tmpTriggerChainId;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfTriggerChainId)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getString(_cursorIndexOfTriggerChainId);
                }
                _tmpTriggerChainId = __uuidConverter.parseUuid(_tmp);
                final ISpatialObject _tmpSpatialObject;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfSpatialObject)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getString(_cursorIndexOfSpatialObject);
                }
                _tmpSpatialObject = __spatialObjectConverter.parseSpatialObject(_tmp_1);
                final long _tmpEventId;
                _tmpEventId = _cursor.getLong(_cursorIndexOfEventId);
                _tmpFence = new PendingFenceEntity(_tmpTriggerChainId,_tmpSpatialObject,_tmpEventId);
              }
              final ZoneInfoEntity _tmpZoneCollection;
              // Null when no zone row points at this eventId.
              _tmpZoneCollection = _collectionZones.get(_cursor.getLong(_cursorIndexOfEventId));
              final ArrayList<FenceEnteredWithRelationships> _tmpFenceEntriesCollection_1;
              final ArrayList<FenceEnteredWithRelationships> _tmpFenceEntries = _collectionFenceEntries.get(_cursor.getLong(_cursorIndexOfEventId));
              if (_tmpFenceEntries != null) {
                _tmpFenceEntriesCollection_1 = _tmpFenceEntries;
              } else {
                _tmpFenceEntriesCollection_1 = new ArrayList<FenceEnteredWithRelationships>();
              }
              _result = new PendingFenceWithRelationships(_tmpFence,_tmpZoneCollection,_tmpFenceEntriesCollection_1);
            } else {
              // No row with this eventId gives a null result.
              _result = null;
            }
            __db.setTransactionSuccessful();
            // Returns after marking success; the finally blocks then close, release and commit.
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }
    /**
     * Reads the pending beacon with the given eventId, with its zone info and one beacon detected
     * record, or null when no row has that eventId.
     */
    @Override
    public Object getPendingBeaconByEventId(final long eventId,
            final Continuation<? super PendingBeaconWithRelationships> continuation) {
        final String sql = "SELECT * FROM pending_beacon WHERE eventId = ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        int argIndex = 1;
        // The id is a primitive, so the parameter is never NULL.
        statement.bindLong(argIndex, eventId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, _cancellationSignal, new Callable<PendingBeaconWithRelationships>() {
            @Override
            public PendingBeaconWithRelationships call() throws Exception {
                // Stays null when the cursor has no rows.
                PendingBeaconWithRelationships _result = null;
                PointDao.this.__db.beginTransaction();
                try {
                    // true because nested loaders query while this cursor is open.
                    final Cursor cursor = DBUtil.query(PointDao.this.__db, statement, true, null);
                    try {
                        final int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        final int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        final int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        final LongSparseArray<ZoneInfoEntity> zoneInfoById = new LongSparseArray<ZoneInfoEntity>();
                        final LongSparseArray<BeaconDetectedWithRelationships> beaconDetectedById = new LongSparseArray<BeaconDetectedWithRelationships>();
                        // Both maps use eventId as key; the beacon map holds one record per key.
                        while (cursor.moveToNext()) {
                            zoneInfoById.put(cursor.getLong(eventIdIndex), null);
                            beaconDetectedById.put(cursor.getLong(eventIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        // Zones are matched on correspondingNotificationId.
                        PointDao.this.loadZones(zoneInfoById);
                        // Fills each key with one BeaconDetectedWithRelationships, or leaves it
                        // null when none matches.
                        PointDao.this.attachBeaconDetections(beaconDetectedById);
                        // Only the first row is used.
                        if (cursor.moveToFirst()) {
                            PendingBeaconEntity _tmpPendingBeacon = null;
                            // Builds the entity unless all three columns are NULL.
                            if (!(cursor.isNull(triggerChainIdIndex) && cursor.isNull(spatialObjectIndex) && cursor.isNull(eventIdIndex))) {
                                final String _tmp = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                                final UUID _tmpTriggerChainId = PointDao.this.__uuidConverter.parseUuid(_tmp);
                                ISpatialObject _tmpSpatialObject;
                                final String _tmp_1 = cursor.isNull(spatialObjectIndex) ? null : cursor.getString(spatialObjectIndex);
                                _tmpSpatialObject = PointDao.this.__spatialObjectConverter.parseSpatialObject(_tmp_1);
                                final long _tmpEventId = cursor.getLong(eventIdIndex);
                                _tmpPendingBeacon = new PendingBeaconEntity(_tmpTriggerChainId, _tmpSpatialObject, _tmpEventId);
                            }
                            final ZoneInfoEntity _tmpZoneInfo = zoneInfoById.get(cursor.getLong(eventIdIndex));
                            // Null when no beacon detected row points at this eventId.
                            final BeaconDetectedWithRelationships _tmpBeaconDetected = beaconDetectedById.get(cursor.getLong(eventIdIndex));
                            _result = new PendingBeaconWithRelationships(_tmpPendingBeacon, _tmpZoneInfo, _tmpBeaconDetected);
                        }
                        // Marked successful even when no row was found.
                        PointDao.this.__db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes the pending fence row whose eventId equals the entity's.
     */
    @Override
    public Object deletePendingFence(final PendingFenceEntity pendingEvent,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // handle runs the delete once; other fields of the entity are not compared.
                    PointDao.this.__deletionAdapterOfPendingFenceEntity.handle(pendingEvent);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes the pending beacon row whose eventId equals the entity's.
     */
    @Override
    public Object deletePendingBeacon(final PendingBeaconEntity pendingEvent,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // Only eventId matters for the match.
                    PointDao.this.__deletionAdapterOfPendingBeaconEntity.handle(pendingEvent);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Puts into each key's slot one BeaconDetectedWithRelationships from event_beacon_detected
     * whose correspondingNotificationId equals the key; keys without a row stay null.
     */
    private void attachBeaconDetections(final LongSparseArray<BeaconDetectedWithRelationships> _map) {
        // An empty map runs no query.
        if (_map.isEmpty()) {
            return;
        }

        // Large key sets are loaded in chunks of 999 keys.
        if (_map.size() > QUERY_BATCH_SIZE) {
            // Chunks start with null values because results replace them.
            LongSparseArray<BeaconDetectedWithRelationships> _tmpInnerMap = new LongSparseArray(QUERY_BATCH_SIZE);

            int _tmpIndex = 0;
            int _mapIndex = 0;
            int _limit = _map.size();

            while(_mapIndex < _limit) {
                // Each key is copied with a null value; the recursive call fills it.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                ++_mapIndex;
                ++_tmpIndex;
                if (_tmpIndex == QUERY_BATCH_SIZE) {
                    this.attachBeaconDetections(_tmpInnerMap);
                    // putAll copies the chunk's results back into the caller's map; without it the
                    // caller would keep only nulls.
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray(QUERY_BATCH_SIZE);
                    _tmpIndex = 0;
                }
            }

            if (_tmpIndex > 0) {
                this.attachBeaconDetections(_tmpInnerMap);
                // The last, partial chunk is copied back the same way.
                _map.putAll(_tmpInnerMap);
            }

            // Keeps chunked maps from reaching the single-query path.
            return;
        } else {
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            // The same columns loadBeaconsDetected selects.
            _stringBuilder.append("SELECT `correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`eventTime`,`localEventTime`,`triggerId` FROM `event_beacon_detected` WHERE `correspondingNotificationId` IN (");
            int _inputSize = _map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            for (int i = 0; i < _map.size(); ++i) {
                _stmt.bindLong(_argIndex, _map.keyAt(i));
                ++_argIndex;
            }

            // true because nested loaders query while this cursor is open.
            Cursor _cursor = DBUtil.query(this.__db, _stmt, true, null);

            try {
                int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
                // With no key column every slot stays null.
                if (_itemKeyIndex == -1) {
                    return;
                }

                int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
                int _cursorIndexOfBeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconId");
                int _cursorIndexOfBeaconName = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconName");
                int _cursorIndexOfProximity = CursorUtil.getColumnIndexOrThrow(_cursor, "proximity");
                int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
                int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
                int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
                // Trigger-keyed maps for the nested relations.
                LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocations = new LongSparseArray();
                LongSparseArray<AppStateEntity> _mapAppStatesByTrigger = new LongSparseArray();

                // First pass gathers trigger ids once each.
                while(_cursor.moveToNext()) {
                    long _tmpTriggerKey = _cursor.getLong(_cursorIndexOfTriggerId);
                    ArrayList<LocationDetailsEntity> _tmpRelation = _collectionLocations.get(_tmpTriggerKey);
                    if (_tmpRelation == null) {
                        _tmpRelation = new ArrayList();
                        _collectionLocations.put(_tmpTriggerKey, _tmpRelation);
                    }

                    _mapAppStatesByTrigger.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
                }

                // Rewinds before the build pass.
                _cursor.moveToPosition(-1);
                this.loadLocations(_collectionLocations);
                this.loadAppStatesByTrigger(_mapAppStatesByTrigger);

                while(_cursor.moveToNext()) {
                    long _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // containsKey, since slots still hold null.
                    if (_map.containsKey(_tmpKey)) {
                        BeaconDetectedEntity _tmpBeaconDetection = null;
                        // Builds the entity unless all seven columns are NULL.
                        if (!(_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfBeaconId) && _cursor.isNull(_cursorIndexOfBeaconName) && _cursor.isNull(_cursorIndexOfProximity) && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId))) {
                            long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                            String _tmp;
                            if (_cursor.isNull(_cursorIndexOfBeaconId)) {
                                _tmp = null;
                            } else {
                                _tmp = _cursor.getString(_cursorIndexOfBeaconId);
                            }

                            UUID _tmpBeaconId = this.__uuidConverter.parseUuid(_tmp);
                            String _tmpBeaconName;
                            if (_cursor.isNull(_cursorIndexOfBeaconName)) {
                                _tmpBeaconName = null;
                            } else {
                                _tmpBeaconName = _cursor.getString(_cursorIndexOfBeaconName);
                            }

                            String _tmp_1;
                            if (_cursor.isNull(_cursorIndexOfProximity)) {
                                _tmp_1 = null;
                            } else {
                                _tmp_1 = _cursor.getString(_cursorIndexOfProximity);
                            }

                            Proximity _tmpProximity = this.__proximityConverter.toProximity(_tmp_1);
                            Long _tmp_2;
                            if (_cursor.isNull(_cursorIndexOfEventTime)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getLong(_cursorIndexOfEventTime);
                            }

                            Instant _tmpEventTime = this.__instantConverter.toInstant(_tmp_2);
                            String _tmp_3;
                            if (_cursor.isNull(_cursorIndexOfLocalEventTime)) {
                                _tmp_3 = null;
                            } else {
                                _tmp_3 = _cursor.getString(_cursorIndexOfLocalEventTime);
                            }

                            long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                            _tmpBeaconDetection = new BeaconDetectedEntity(_tmpCorrespondingNotificationId, _tmpBeaconId, _tmpBeaconName, _tmpProximity, _tmpEventTime, _tmp_3, _tmpTriggerId);
                        }

                        // Detections with the same trigger id share one location list.
                        ArrayList<LocationDetailsEntity> _tmpLocationsCollection = _collectionLocations.get(_cursor.getLong(_cursorIndexOfTriggerId));
                        if (_tmpLocationsCollection == null) {
                            _tmpLocationsCollection = new ArrayList();
                        }

                        // Null when no app_state row matches.
                        AppStateEntity _tmpAppState = _mapAppStatesByTrigger.get(_cursor.getLong(_cursorIndexOfTriggerId));
                        BeaconDetectedWithRelationships _tmpBeaconDetectedWithRelationships = new BeaconDetectedWithRelationships(_tmpBeaconDetection, _tmpLocationsCollection, _tmpAppState);
                        // put replaces, so several detections for one key leave only the last row
                        // read.
                        _map.put(_tmpKey, _tmpBeaconDetectedWithRelationships);
                    }
                }

            } finally {
                // Closed on every path.
                _cursor.close();
            }
        }
    }

    /**
     * Deletes the lifecycle notification whose notificationId equals the entity's.
     */
    @Override
    public Object deleteLifecycleNotificationEvent(final LifecycleNotificationEventEntity pendingEvent,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // Only notificationId is bound; other fields are ignored.
                    PointDao.this.__deletionAdapterOfLifecycleNotificationEventEntity.handle(pendingEvent);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes the notification row whose notificationId equals the entity's.
     */
    @Override
    public Object deleteNotificationEvent(final NotificationEventEntity event,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // Only notificationId is bound; other fields are ignored.
                    PointDao.this.__deletionAdapterOfNotificationEventEntity.handle(event);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Puts into each notification id's slot the device_info row pointing at it; keys without a row
     * stay null.
     */
    private void loadDeviceInfos(final LongSparseArray<DeviceInfoEntity> _map) {
        // An empty map runs no query.
        if (_map.isEmpty()) {
            return;
        }

        // Large key sets are loaded in chunks of 999 keys.
        if (_map.size() > QUERY_BATCH_SIZE) {
            // Chunks start with null values, filled by the recursive call.
            LongSparseArray<DeviceInfoEntity> _tmpInnerMap = new LongSparseArray(QUERY_BATCH_SIZE);

            int _tmpIndex = 0;
            int _mapIndex = 0;
            int _limit = _map.size();

            while(_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                ++_mapIndex;
                ++_tmpIndex;
                if (_tmpIndex == QUERY_BATCH_SIZE) {
                    this.loadDeviceInfos(_tmpInnerMap);
                    // putAll copies the chunk's results back into the caller's map.
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray(QUERY_BATCH_SIZE);
                    _tmpIndex = 0;
                }
            }

            if (_tmpIndex > 0) {
                this.loadDeviceInfos(_tmpInnerMap);
                // The final partial chunk is copied back too.
                _map.putAll(_tmpInnerMap);
            }

        } else {
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            // Selects the device info columns for the given ids.
            _stringBuilder.append("SELECT `deviceInfoId`,`correspondingNotificationId`,`os`,`osVersion`,`deviceType` FROM `device_info` WHERE `correspondingNotificationId` IN (");
            int _inputSize = _map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            for (int i = 0; i < _map.size(); ++i) {
                _stmt.bindLong(_argIndex, _map.keyAt(i));
                ++_argIndex;
            }

            // false because no further queries run while this cursor is open.
            Cursor _cursor = DBUtil.query(this.__db, _stmt, false, null);

            try {
                int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
                // With no key column every slot stays null.
                if (_itemKeyIndex == -1) {
                    return;
                }

                int _cursorIndexOfDeviceInfoId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceInfoId");
                int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
                int _cursorIndexOfOs = CursorUtil.getColumnIndexOrThrow(_cursor, "os");
                int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "osVersion");
                int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");

                // These locals are declared outside the loop and rewritten on every matching row.
                long _tmpKey;
                String _tmpOs;
                String _tmpOsVersion;
                String _tmpDeviceType;
                while(_cursor.moveToNext()) {
                    _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // containsKey, since slots hold null until filled.
                    if (_map.containsKey(_tmpKey)) {
                        long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                        if (_cursor.isNull(_cursorIndexOfOs)) {
                            _tmpOs = null;
                        } else {
                            _tmpOs = _cursor.getString(_cursorIndexOfOs);
                        }

                        if (_cursor.isNull(_cursorIndexOfOsVersion)) {
                            _tmpOsVersion = null;
                        } else {
                            _tmpOsVersion = _cursor.getString(_cursorIndexOfOsVersion);
                        }

                        if (_cursor.isNull(_cursorIndexOfDeviceType)) {
                            _tmpDeviceType = null;
                        } else {
                            _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
                        }

                        DeviceInfoEntity _item = new DeviceInfoEntity(_tmpCorrespondingNotificationId, _tmpOs, _tmpOsVersion, _tmpDeviceType);
                        // The constructor does not take the deviceInfoId column, so it is set
                        // afterwards through setDeviceInfoId.
                        _item.setDeviceInfoId(_cursor.getLong(_cursorIndexOfDeviceInfoId));
                        // put replaces, so several device rows for one notification leave the last
                        // one read.
                        _map.put(_tmpKey, _item);
                    }
                }

            } finally {
                // Closed on every path.
                _cursor.close();
            }
        }
    }

    /**
     * Deletes one zone info row through __deletionAdapterOfZoneInfoEntity.
     */
    @Override
    public Object deleteZoneInfo(final ZoneInfoEntity info,
            final Continuation<? super Unit> continuation) {
        // The delete matches zoneId alone, so the entity must carry the zoneId it was stored
        // under.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // handle runs the delete once inside this transaction.
                    PointDao.this.__deletionAdapterOfZoneInfoEntity.handle(info);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one app info row through __deletionAdapterOfAppInfoEntity.
     */
    @Override
    public Object deleteAppInfo(final AppInfoEntity info, final Continuation<? super Unit> continuation) {
        // The delete matches appInfoId alone.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // handle runs the delete once inside this transaction.
                    PointDao.this.__deletionAdapterOfAppInfoEntity.handle(info);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes the device_info row whose deviceInfoId equals the entity's.
     */
    @Override
    public Object deleteDeviceInfo(final DeviceInfoEntity info,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // Only deviceInfoId is bound; other fields are ignored.
                    PointDao.this.__deletionAdapterOfDeviceInfoEntity.handle(info);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Reads the pending fence whose triggerChainId equals the given text, with its zone info and
     * fence entered events, or null when none matches.
     */
    @Override
    public Object findPendingFenceByChainId(final String triggerChainId,
            final Continuation<? super PendingFenceWithRelationships> continuation) {
        // The id arrives as a String and is bound unconverted, so it must match the stored text
        // exactly, in the form the UUID converter wrote.
        final String sql = "SELECT * FROM pending_fence WHERE triggerChainId = ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        int argIndex = 1;
        // A null id binds NULL, and triggerChainId = NULL matches no row, so the result is null.
        if (triggerChainId == null) {
            statement.bindNull(argIndex);
        } else {
            statement.bindString(argIndex, triggerChainId);
        }
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, _cancellationSignal, new Callable<PendingFenceWithRelationships>() {
            @Override
            public PendingFenceWithRelationships call() throws Exception {
                // Stays null when no row matches.
                PendingFenceWithRelationships _result = null;
                PointDao.this.__db.beginTransaction();
                try {
                    // true because nested loaders query while this cursor is open.
                    final Cursor cursor = DBUtil.query(PointDao.this.__db, statement, true, null);
                    try {
                        final int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        final int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        final int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        final LongSparseArray<ZoneInfoEntity> zoneInfoById = new LongSparseArray<ZoneInfoEntity>();
                        final LongSparseArray<ArrayList<FenceEnteredWithRelationships>> fenceEnteredWithRelationshipsById = new LongSparseArray<ArrayList<FenceEnteredWithRelationships>>();
                        // Keys are eventIds, as in the other pending fence readers.
                        while (cursor.moveToNext()) {
                            zoneInfoById.put(cursor.getLong(eventIdIndex), null);
                            final long _tmpKey = cursor.getLong(eventIdIndex);
                            ArrayList<FenceEnteredWithRelationships> _tmpRelation = fenceEnteredWithRelationshipsById.get(_tmpKey);
                            if (_tmpRelation == null) {
                                _tmpRelation = new ArrayList<FenceEnteredWithRelationships>();
                                fenceEnteredWithRelationshipsById.put(_tmpKey, _tmpRelation);
                            }
                        }
                        // Rewinds before reading the first row.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadZones(zoneInfoById);
                        PointDao.this.loadFenceEnteredEvents(fenceEnteredWithRelationshipsById);
                        // Only the first row is used, even if several pending fences share the
                        // chain id.
                        if (cursor.moveToFirst()) {
                            PendingFenceEntity _tmpPendingFence = null;
                            // Builds the entity unless all three columns are NULL.
                            if (!(cursor.isNull(triggerChainIdIndex) && cursor.isNull(spatialObjectIndex) && cursor.isNull(eventIdIndex))) {
                                final String _tmp = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                                final UUID _tmpTriggerChainId = PointDao.this.__uuidConverter.parseUuid(_tmp);
                                ISpatialObject _tmpSpatialObject;
                                final String _tmp_1 = cursor.isNull(spatialObjectIndex) ? null : cursor.getString(spatialObjectIndex);
                                _tmpSpatialObject = PointDao.this.__spatialObjectConverter.parseSpatialObject(_tmp_1);
                                final long _tmpEventId = cursor.getLong(eventIdIndex);
                                _tmpPendingFence = new PendingFenceEntity(_tmpTriggerChainId, _tmpSpatialObject, _tmpEventId);
                            }
                            final ZoneInfoEntity _tmpZoneInfo = zoneInfoById.get(cursor.getLong(eventIdIndex));
                            // The list is the one loadFenceEnteredEvents filled for this eventId.
                            ArrayList<FenceEnteredWithRelationships> _tmpFencesCollection = fenceEnteredWithRelationshipsById.get(cursor.getLong(eventIdIndex));
                            if (_tmpFencesCollection == null) {
                                _tmpFencesCollection = new ArrayList<FenceEnteredWithRelationships>();
                            }
                            _result = new PendingFenceWithRelationships(_tmpPendingFence, _tmpZoneInfo, _tmpFencesCollection);
                        }
                        // Marked successful even when nothing matched.
                        PointDao.this.__db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes every lifecycle event row sharing the entity's triggerId.
     */
    @Override
    public Object deleteLifecycleEvent(final LifecycleEventEntity info,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // Only triggerId is bound.
                    PointDao.this.__deletionAdapterOfLifecycleEventEntity.handle(info);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes app_state rows by appStateId for each entity, in one transaction.
     */
    @Override
    public Object deleteAppStates(final List<AppStateEntity> appStates,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // All deletes commit or roll back together; an empty list changes nothing.
                    PointDao.this.__deletionAdapterOfAppStateEntity.handleMultiple(appStates);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }
    /**
     * Applies __deletionAdapterOfAppStateEntity to the given app state as a suspend call. Nothing is returned
     * besides Unit.
     */
    @Override
    public Object handleAppState(AppStateEntity appState, Continuation<? super Unit> continuation) {
        // The delete matches appStateId alone.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.__db.beginTransaction();
                try {
                    // handle runs one DELETE inside this transaction.
                    PointDao.this.__deletionAdapterOfAppStateEntity.handle(appState);
                    PointDao.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Runs the inherited event notification insert inside one suspending transaction, so all of
     * its writes commit or roll back together.
     */
    @Override
    public Object insertEventNotification(EventNotification eventNotification, Continuation<? super Unit> continuation) {
        // withTransaction commits when the block returns and rolls back if it throws.
        return RoomDatabaseKt.withTransaction(this.__db, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // PointDao.super reaches the BasePointDao implementation and keeps this override
                // from calling itself.
                return PointDao.super.insertEventNotification(eventNotification, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * Reads beacon detected events strictly before the given instant, each with its locations and
     * app state.
     */
    @Override
    public Object fetchBeaconDetectedEventsBefore(Instant instant, Continuation<? super List<BeaconDetectedWithRelationships>> continuation) {
        // Rows at exactly the given instant are excluded.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_beacon_detected WHERE eventTime < ?", 1);
        // A null converter result binds NULL, and the comparison then matches no row.
        Long eventTimeValue = __instantConverter.toEpochMillis(instant);
        if (eventTimeValue == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, eventTimeValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<List<BeaconDetectedWithRelationships>>() {
            @Override
            public List<BeaconDetectedWithRelationships> call() throws Exception {
                PointDao.this.__db.beginTransaction();
                List<BeaconDetectedWithRelationships> list;
                try {
                    // true because nested loaders query while this cursor is open.
                    Cursor cursor = DBUtil.query(PointDao.this.__db, query, true, null);
                    try {
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingNotificationId");
                        int beaconIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "beaconId");
                        int beaconNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "beaconName");
                        int proximityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "proximity");
                        int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
                        int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
                        int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
                        // Raw maps keyed by triggerId: location lists and single app states.
                        LongSparseArray locations = new LongSparseArray<>();
                        LongSparseArray appStates = new LongSparseArray<>();
                        // Collect the trigger ids first so the related records can be loaded in one pass.
                        while (cursor.moveToNext()) {
                            long triggerId = cursor.getLong(triggerIdIndex);
                            if ((ArrayList) locations.get(triggerId) == null) {
                                locations.put(triggerId, new ArrayList<>());
                            }
                            appStates.put(cursor.getLong(triggerIdIndex), null);
                        }
                        // Rewinds before building wrappers.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadLocations(locations);
                        PointDao.this.loadAppStatesByTrigger(appStates);
                        // One wrapper per row.
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            BeaconDetectedEntity beaconDetected;
                            // All seven columns NULL gives a null event, still wrapped.
                            if (cursor.isNull(notificationIdIndex) && cursor.isNull(beaconIdIndex)
                                    && cursor.isNull(beaconNameIndex) && cursor.isNull(proximityIndex)
                                    && cursor.isNull(eventTimeIndex) && cursor.isNull(localEventTimeIndex)
                                    && cursor.isNull(triggerIdIndex)) {
                                beaconDetected = null;
                            } else {
                                long notificationId = cursor.getLong(notificationIdIndex);
                                String beaconIdValue = cursor.isNull(beaconIdIndex) ? null
                                        : cursor.getString(beaconIdIndex);
                                UUID beaconId = PointDao.this.__uuidConverter.parseUuid(beaconIdValue);
                                String beaconName = cursor.isNull(beaconNameIndex) ? null
                                        : cursor.getString(beaconNameIndex);
                                String proximityValue = cursor.isNull(proximityIndex) ? null
                                        : cursor.getString(proximityIndex);
                                Proximity proximity = PointDao.this.__proximityConverter.toProximity(proximityValue);
                                Long eventTimeMillis = cursor.isNull(eventTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(eventTimeIndex));
                                Instant eventTime = PointDao.this.__instantConverter.toInstant(eventTimeMillis);
                                String localEventTime = cursor.isNull(localEventTimeIndex) ? null
                                        : cursor.getString(localEventTimeIndex);
                                long triggerId = cursor.getLong(triggerIdIndex);
                                beaconDetected = new BeaconDetectedEntity(notificationId, beaconId, beaconName, proximity, eventTime, localEventTime, triggerId);
                            }
                            // Events with the same trigger id share one location list.
                            ArrayList locationList = (ArrayList) locations.get(cursor.getLong(triggerIdIndex));
                            if (locationList == null) {
                                locationList = new ArrayList<>();
                            }
                            // Null when no app_state row matches.
                            AppStateEntity appState = (AppStateEntity) appStates.get(cursor.getLong(triggerIdIndex));
                            list.add(new BeaconDetectedWithRelationships(beaconDetected, locationList, appState));
                        }
                        // Marked successful once the list is complete.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Reads the notification with the given id, with its zone, app and device info and its four
     * event lists, or null when no row has that id.
     */
    @Override
    public Object getNotificationByNotificationId(long notificationId, Continuation<? super NotificationWithRelationships> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity WHERE notificationId = ?",
                1);
        // The id is a primitive, so the parameter is never NULL.
        query.bindLong(1, notificationId);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<NotificationWithRelationships>() {
            @Override
            public NotificationWithRelationships call() throws Exception {
                PointDao.this.__db.beginTransaction();
                NotificationWithRelationships result;
                try {
                    // true because loaders query while this cursor is open.
                    Cursor cursor = DBUtil.query(PointDao.this.__db, query, true, null);
                    try {
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        // Maps in the same roles as in getNotificationEvents, all keyed by
                        // notificationId.
                        LongSparseArray zoneInfos = new LongSparseArray<>();
                        LongSparseArray appInfos = new LongSparseArray<>();
                        LongSparseArray deviceInfos = new LongSparseArray<>();
                        LongSparseArray fenceEnteredEvents = new LongSparseArray<>();
                        LongSparseArray fenceExitedEvents = new LongSparseArray<>();
                        LongSparseArray beaconDetections = new LongSparseArray<>();
                        LongSparseArray beaconLostEvents = new LongSparseArray<>();
                        // Collect the notification ids first so the related records can be loaded in one pass.
                        while (cursor.moveToNext()) {
                            // Single-valued relations start as null, list relations as empty
                            // lists.
                            zoneInfos.put(cursor.getLong(notificationIdIndex), null);
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            long fenceEnteredKey = cursor.getLong(notificationIdIndex);
                            if ((ArrayList) fenceEnteredEvents.get(fenceEnteredKey) == null) {
                                fenceEnteredEvents.put(fenceEnteredKey, new ArrayList<>());
                            }
                            long fenceExitedKey = cursor.getLong(notificationIdIndex);
                            if ((ArrayList) fenceExitedEvents.get(fenceExitedKey) == null) {
                                fenceExitedEvents.put(fenceExitedKey, new ArrayList<>());
                            }
                            long beaconDetectedKey = cursor.getLong(notificationIdIndex);
                            if ((ArrayList) beaconDetections.get(beaconDetectedKey) == null) {
                                beaconDetections.put(beaconDetectedKey, new ArrayList<>());
                            }
                            long beaconLostKey = cursor.getLong(notificationIdIndex);
                            if ((ArrayList) beaconLostEvents.get(beaconLostKey) == null) {
                                beaconLostEvents.put(beaconLostKey, new ArrayList<>());
                            }
                        }
                        // Rewinds before reading the first row.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadZones(zoneInfos);
                        PointDao.this.loadAppInfos(appInfos);
                        PointDao.this.loadDeviceInfos(deviceInfos);
                        PointDao.this.loadFenceEnteredEvents(fenceEnteredEvents);
                        PointDao.this.loadFenceExitedEvents(fenceExitedEvents);
                        // Beacon detections are loaded as lists here, not as single records.
                        PointDao.this.loadBeaconsDetected(beaconDetections);
                        PointDao.this.loadBeaconLostGroups(beaconLostEvents);
                        // Only the first row becomes the result.
                        if (cursor.moveToFirst()) {
                            NotificationEventEntity notificationEvent;
                            // All seven columns NULL gives a null entity inside a non-null
                            // wrapper.
                            if (cursor.isNull(notificationIdIndex) && cursor.isNull(triggerChainIdIndex)
                                    && cursor.isNull(notificationTypeIndex) && cursor.isNull(installRefIndex)
                                    && (cursor.isNull(projectIdIndex)
                                    && (cursor.isNull(retryCountIndex) && cursor.isNull(submissionTimeIndex)))) {
                                notificationEvent = null;
                            } else {
                                String triggerChainValue;
                                if (cursor.isNull(triggerChainIdIndex)) {
                                    triggerChainValue = null;
                                } else {
                                    triggerChainValue = cursor.getString(triggerChainIdIndex);
                                }
                                UUID triggerChainId = PointDao.this.__uuidConverter.parseUuid(triggerChainValue);
                                String typeValue = cursor.isNull(notificationTypeIndex) ? null
                                        : cursor.getString(notificationTypeIndex);
                                NotificationType type = PointDao.this.__notificationTypeConverter.toNotificationType(typeValue);
                                String installRefValue = cursor.isNull(installRefIndex) ? null
                                        : cursor.getString(installRefIndex);
                                UUID installRef = PointDao.this.__uuidConverter.parseUuid(installRefValue);
                                String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                        : cursor.getString(projectIdIndex);
                                UUID projectId = PointDao.this.__uuidConverter.parseUuid(projectIdValue);
                                int retryCount = cursor.getInt(retryCountIndex);
                                Long submissionTimeMillis = cursor.isNull(submissionTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(submissionTimeIndex));
                                Instant submissionTime = PointDao.this.__instantConverter.toInstant(submissionTimeMillis);
                                notificationEvent = new NotificationEventEntity(triggerChainId, type, installRef, projectId, retryCount, submissionTime);
                                // The id is restored after construction from the key column.
                                notificationEvent.setNotificationId(cursor.getLong(notificationIdIndex));
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfos.get(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = (AppInfoEntity) appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceInfos.get(cursor.getLong(notificationIdIndex));
                            ArrayList storedFenceEntered = (ArrayList) fenceEnteredEvents.get(cursor.getLong(notificationIdIndex));
                            // Fallback lists cover only a key missing from the first pass.
                            ArrayList fenceEnteredList = storedFenceEntered == null ? new ArrayList<>() : storedFenceEntered;
                            ArrayList storedFenceExited = (ArrayList) fenceExitedEvents.get(cursor.getLong(notificationIdIndex));
                            ArrayList fenceExitedList = storedFenceExited == null ? new ArrayList<>() : storedFenceExited;
                            ArrayList storedBeaconDetected = (ArrayList) beaconDetections.get(cursor.getLong(notificationIdIndex));
                            ArrayList beaconDetectedList = storedBeaconDetected == null ? new ArrayList<>() : storedBeaconDetected;
                            ArrayList storedBeaconLost = (ArrayList) beaconLostEvents.get(cursor.getLong(notificationIdIndex));
                            ArrayList beaconLostList = storedBeaconLost == null ? new ArrayList<>() : storedBeaconLost;
                            result = new NotificationWithRelationships(notificationEvent, zoneInfo, appInfo, deviceInfo, fenceEnteredList, fenceExitedList, beaconDetectedList, beaconLostList);
                        } else {
                            // No matching row gives a null result.
                            result = null;
                        }
                        // Marked successful whether or not a row was found.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Reads the first notification matching both the trigger chain id and the type, with all of
     * its relations, or null when none matches.
     */
    @Override
    public Object getEventByTriggerChainAndType(UUID triggerChainId, NotificationType notificationType, Continuation<? super NotificationWithRelationships> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity WHERE triggerChainId = ? AND notificationType = ?",
                2);
        // The UUID is formatted by the same converter inserts use, so the bound text matches what
        // is stored.
        String triggerChainValue = __uuidConverter.formatUuid(triggerChainId);
        // A null formatted id binds NULL, which matches no row.
        if (triggerChainValue == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, triggerChainValue);
        }
        // The type is converted the same way the adapters store it.
        String typeValue = __notificationTypeConverter.toDatabaseValue(notificationType);
        if (typeValue == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, typeValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<NotificationWithRelationships>() {
            @Override
            public NotificationWithRelationships call() throws Exception {
                PointDao.this.__db.beginTransaction();
                NotificationWithRelationships result;
                try {
                    // true because loaders query while this cursor is open.
                    Cursor cursor = DBUtil.query(PointDao.this.__db, query, true, null);
                    try {
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        LongSparseArray zoneInfos = new LongSparseArray<>();
                        LongSparseArray appInfos = new LongSparseArray<>();
                        LongSparseArray deviceInfos = new LongSparseArray<>();
                        LongSparseArray fenceEnteredEvents = new LongSparseArray<>();
                        LongSparseArray fenceExitedEvents = new LongSparseArray<>();
                        LongSparseArray beaconDetections = new LongSparseArray<>();
                        LongSparseArray beaconLostEvents = new LongSparseArray<>();
                        // Relations are loaded for every matching row, although only the first
                        // becomes the result.
                        while (cursor.moveToNext()) {
                            zoneInfos.put(cursor.getLong(notificationIdIndex), null);
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            long fenceEnteredKey = cursor.getLong(notificationIdIndex);
                            if ((ArrayList) fenceEnteredEvents.get(fenceEnteredKey) == null) {
                                fenceEnteredEvents.put(fenceEnteredKey, new ArrayList<>());
                            }
                            long fenceExitedKey = cursor.getLong(notificationIdIndex);
                            if ((ArrayList) fenceExitedEvents.get(fenceExitedKey) == null) {
                                fenceExitedEvents.put(fenceExitedKey, new ArrayList<>());
                            }
                            long beaconDetectedKey = cursor.getLong(notificationIdIndex);
                            if ((ArrayList) beaconDetections.get(beaconDetectedKey) == null) {
                                beaconDetections.put(beaconDetectedKey, new ArrayList<>());
                            }
                            long beaconLostKey = cursor.getLong(notificationIdIndex);
                            if ((ArrayList) beaconLostEvents.get(beaconLostKey) == null) {
                                beaconLostEvents.put(beaconLostKey, new ArrayList<>());
                            }
                        }
                        // Rewinds before reading the first row.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadZones(zoneInfos);
                        PointDao.this.loadAppInfos(appInfos);
                        PointDao.this.loadDeviceInfos(deviceInfos);
                        PointDao.this.loadFenceEnteredEvents(fenceEnteredEvents);
                        PointDao.this.loadFenceExitedEvents(fenceExitedEvents);
                        PointDao.this.loadBeaconsDetected(beaconDetections);
                        PointDao.this.loadBeaconLostGroups(beaconLostEvents);
                        // When several rows share chain and type, only the first the cursor
                        // returns is used.
                        if (cursor.moveToFirst()) {
                            NotificationEventEntity notificationEvent;
                            // All seven columns NULL gives a null entity inside a non-null
                            // wrapper.
                            if (cursor.isNull(notificationIdIndex) && cursor.isNull(triggerChainIdIndex)
                                    && cursor.isNull(notificationTypeIndex) && cursor.isNull(installRefIndex)
                                    && (cursor.isNull(projectIdIndex)
                                    && (cursor.isNull(retryCountIndex) && cursor.isNull(submissionTimeIndex)))) {
                                notificationEvent = null;
                            } else {
                                String storedTriggerChainValue;
                                if (cursor.isNull(triggerChainIdIndex)) {
                                    storedTriggerChainValue = null;
                                } else {
                                    storedTriggerChainValue = cursor.getString(triggerChainIdIndex);
                                }
                                UUID storedTriggerChainId = PointDao.this.__uuidConverter.parseUuid(storedTriggerChainValue);
                                String storedTypeValue = cursor.isNull(notificationTypeIndex) ? null
                                        : cursor.getString(notificationTypeIndex);
                                NotificationType storedType = PointDao.this.__notificationTypeConverter.toNotificationType(storedTypeValue);
                                String installRefValue = cursor.isNull(installRefIndex) ? null
                                        : cursor.getString(installRefIndex);
                                UUID installRef = PointDao.this.__uuidConverter.parseUuid(installRefValue);
                                String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                        : cursor.getString(projectIdIndex);
                                UUID projectId = PointDao.this.__uuidConverter.parseUuid(projectIdValue);
                                int retryCount = cursor.getInt(retryCountIndex);
                                Long submissionTimeMillis = cursor.isNull(submissionTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(submissionTimeIndex));
                                Instant submissionTime = PointDao.this.__instantConverter.toInstant(submissionTimeMillis);
                                notificationEvent = new NotificationEventEntity(storedTriggerChainId, storedType, installRef, projectId, retryCount, submissionTime);
                                // The id is restored from the key column after construction.
                                notificationEvent.setNotificationId(cursor.getLong(notificationIdIndex));
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfos.get(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = (AppInfoEntity) appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceInfos.get(cursor.getLong(notificationIdIndex));
                            ArrayList storedFenceEntered = (ArrayList) fenceEnteredEvents.get(cursor.getLong(notificationIdIndex));
                            ArrayList fenceEnteredList = storedFenceEntered == null ? new ArrayList<>() : storedFenceEntered;
                            ArrayList storedFenceExited = (ArrayList) fenceExitedEvents.get(cursor.getLong(notificationIdIndex));
                            ArrayList fenceExitedList = storedFenceExited == null ? new ArrayList<>() : storedFenceExited;
                            ArrayList storedBeaconDetected = (ArrayList) beaconDetections.get(cursor.getLong(notificationIdIndex));
                            ArrayList beaconDetectedList = storedBeaconDetected == null ? new ArrayList<>() : storedBeaconDetected;
                            ArrayList storedBeaconLost = (ArrayList) beaconLostEvents.get(cursor.getLong(notificationIdIndex));
                            ArrayList beaconLostList = storedBeaconLost == null ? new ArrayList<>() : storedBeaconLost;
                            result = new NotificationWithRelationships(notificationEvent, zoneInfo, appInfo, deviceInfo, fenceEnteredList, fenceExitedList, beaconDetectedList, beaconLostList);
                        } else {
                            // No match gives a null result.
                            result = null;
                        }
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return result;
            }
        }, continuation);
    }
    /**
     * Reads fence exited events strictly before the given instant, synchronously on the calling
     * thread, each with its locations and app state.
     */
    @Override
    public List<FenceExitedWithRelationships> getEventExitedFencesBefore(Instant instant) {
        // Rows at exactly the given instant are excluded.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_fence_exited WHERE eventTime < ?", 1);
        // A null converter result binds NULL, and the comparison matches no row.
        Long eventTimeValue = __instantConverter.toEpochMillis(instant);
        if (eventTimeValue == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, eventTimeValue);
        }
        // Throws if called inside a suspending transaction, where this blocking read would not
        // join it.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        List<FenceExitedWithRelationships> list;
        try {
            // true because loaders query while this cursor is open.
            Cursor cursor = DBUtil.query(__db, query, true, null);
            try {
                int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingNotificationId");
                int fenceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fenceId");
                int fenceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fenceName");
                int distanceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distance");
                int distanceRequiredIndex = CursorUtil.getColumnIndexOrThrow(cursor, "distanceRequired");
                int dwellTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "dwellTime");
                int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
                int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
                int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
                // Trigger-keyed maps for the nested relations.
                LongSparseArray<ArrayList<LocationDetailsEntity>> locationsByTrigger = new LongSparseArray<>();
                LongSparseArray<AppStateEntity> appStatesByTrigger = new LongSparseArray<>();
                while (cursor.moveToNext()) {
                    long triggerKey = cursor.getLong(triggerIdIndex);
                    if (locationsByTrigger.get(triggerKey) == null) {
                        locationsByTrigger.put(triggerKey, new ArrayList<>());
                    }
                    appStatesByTrigger.put(cursor.getLong(triggerIdIndex), null);
                }
                // Declared outside the loop and only assigned when the column holds a value; see
                // the reset at the end of the loop.
                String fenceIdValue = null;
                // Rewinds before building wrappers.
                cursor.moveToPosition(-1);
                loadLocations(locationsByTrigger);
                loadAppStatesByTrigger(appStatesByTrigger);
                // One wrapper per row.
                list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    FenceExitedEntity exitedFence;
                    // The parentheses do not change the test: only an all-NULL row gives a null
                    // entity.
                    if (cursor.isNull(notificationIdIndex) && (cursor.isNull(fenceIdIndex)
                            && cursor.isNull(fenceNameIndex) && cursor.isNull(distanceIndex)
                            && cursor.isNull(distanceRequiredIndex) && cursor.isNull(dwellTimeIndex)
                            && cursor.isNull(eventTimeIndex) && cursor.isNull(localEventTimeIndex)
                            && cursor.isNull(triggerIdIndex))) {
                        exitedFence = null;
                    } else {
                        long notificationId = cursor.getLong(notificationIdIndex);
                        // A NULL fenceId leaves the value null only because it was reset after the
                        // previous row.
                        if (!cursor.isNull(fenceIdIndex)) {
                            fenceIdValue = cursor.getString(fenceIdIndex);
                        }
                        // A null string reaches the UUID converter as null.
                        UUID fenceId = __uuidConverter.parseUuid(fenceIdValue);
                        String fenceName = cursor.isNull(fenceNameIndex) ? null : cursor.getString(fenceNameIndex);
                        double distance = cursor.getDouble(distanceIndex);
                        double distanceRequired = cursor.getDouble(distanceRequiredIndex);
                        long dwellTime = cursor.getLong(dwellTimeIndex);
                        Long eventTime = cursor.isNull(eventTimeIndex) ? null
                                : Long.valueOf(cursor.getLong(eventTimeIndex));
                        Instant eventInstant = __instantConverter.toInstant(eventTime);
                        String localEventTime = cursor.isNull(localEventTimeIndex) ? null : cursor.getString(localEventTimeIndex);
                        long triggerId = cursor.getLong(triggerIdIndex);
                        exitedFence = new FenceExitedEntity(notificationId, fenceId, fenceName, distance, distanceRequired, dwellTime, eventInstant, localEventTime, triggerId);
                    }
                    // Events sharing a trigger id share one location list.
                    ArrayList<LocationDetailsEntity> locations = locationsByTrigger.get(cursor.getLong(triggerIdIndex));
                    if (locations == null) {
                        locations = new ArrayList<>();
                    }
                    AppStateEntity appState = appStatesByTrigger.get(cursor.getLong(triggerIdIndex));
                    list.add(new FenceExitedWithRelationships(exitedFence, locations, appState));
                    // Reset after each row; without it a NULL fenceId would take the previous
                    // row's fence id.
                    fenceIdValue = null;
                }
                // Marked successful after every row is built.
                __db.setTransactionSuccessful();
            } finally {
                cursor.close();
                query.release();
            }
        } finally {
            // Commits when marked successful; otherwise rolls back.
            __db.endTransaction();
        }
        return list;
    }

    /**
     * Reads the first lifecycle notification with the given lifecycleId, with its app info, device
     * info and one lifecycle event, or null when none matches.
     */
    @Override
    public Object findLifecycleNotificationEvent(UUID lifecycleId, Continuation<? super LifecycleNotificationWithRelationships> continuation) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE lifecycleId = ?",
                1);
        // Formatted by the same converter the adapters use when storing lifecycleId.
        String lifecycleIdValue = __uuidConverter.formatUuid(lifecycleId);
        // A null formatted id binds NULL, which matches no row.
        if (lifecycleIdValue == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, lifecycleIdValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<LifecycleNotificationWithRelationships>() {
            @Override
            public LifecycleNotificationWithRelationships call() throws Exception {
                PointDao.this.__db.beginTransaction();
                LifecycleNotificationWithRelationships result;
                try {
                    RoomDatabase db = PointDao.this.__db;
                    RoomSQLiteQuery query = statement;
                    // Stays null; it is the fallback for a NULL lifecycleId column.
                    String absentValue = null;
                    LifecycleNotificationEventEntity notificationEvent = null;
                    result = null;
                    // true because loaders query while this cursor is open.
                    Cursor cursor = DBUtil.query(db, query, true, null);
                    try {
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
                        // All three maps hold single values keyed by notificationId.
                        LongSparseArray appInfos = new LongSparseArray<>();
                        LongSparseArray deviceInfos = new LongSparseArray<>();
                        LongSparseArray notificationEvents = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            notificationEvents.put(cursor.getLong(notificationIdIndex), null);
                        }
                        // Rewinds before reading the first row.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadAppInfos(appInfos);
                        PointDao.this.loadDeviceInfos(deviceInfos);
                        // One lifecycle event per notification id, the last row read when several
                        // match.
                        PointDao.this.loadLifecycleEvents(notificationEvents);
                        // Only the first row is used.
                        if (cursor.moveToFirst()) {
                            // Builds the entity when any column holds a value; an all-NULL row
                            // leaves it null inside the wrapper.
                            if (!cursor.isNull(notificationIdIndex) || !cursor.isNull(notificationTypeIndex)
                                    || !cursor.isNull(installRefIndex) || !cursor.isNull(projectIdIndex)
                                    || !cursor.isNull(retryCountIndex) || !cursor.isNull(submissionTimeIndex)
                                    || !cursor.isNull(lifecycleIdIndex)) {
                                String typeValue = cursor.isNull(notificationTypeIndex) ? null
                                        : cursor.getString(notificationTypeIndex);
                                NotificationType type = PointDao.this.__notificationTypeConverter.toNotificationType(typeValue);
                                String installRefValue = cursor.isNull(installRefIndex) ? null
                                        : cursor.getString(installRefIndex);
                                UUID installRef = PointDao.this.__uuidConverter.parseUuid(installRefValue);
                                String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                        : cursor.getString(projectIdIndex);
                                UUID projectId = PointDao.this.__uuidConverter.parseUuid(projectIdValue);
                                int retryCount = cursor.getInt(retryCountIndex);
                                Long submissionTime = cursor.isNull(submissionTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(submissionTimeIndex));
                                Instant submissionInstant = PointDao.this.__instantConverter.toInstant(submissionTime);
                                String storedLifecycleId = !cursor.isNull(lifecycleIdIndex) ? cursor.getString(lifecycleIdIndex)
                                        : absentValue;
                                UUID lifecycleUuid = PointDao.this.__uuidConverter.parseUuid(storedLifecycleId);
                                notificationEvent = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionInstant, lifecycleUuid);
                                // The id is restored after construction from the key column.
                                notificationEvent.setNotificationId(cursor.getLong(notificationIdIndex));
                            }
                            AppInfoEntity appInfo = (AppInfoEntity) appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceInfos.get(cursor.getLong(notificationIdIndex));
                            // Null when no event_lifecycle row points at this notification.
                            LifecycleEventWithRelationships eventEntity = (LifecycleEventWithRelationships) notificationEvents.get(cursor.getLong(notificationIdIndex));
                            result = new LifecycleNotificationWithRelationships(notificationEvent, appInfo, deviceInfo, eventEntity);
                        }
                        // Marked successful whether or not a row matched.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Puts into each trigger id's slot the app_state row whose correspondingTriggerId equals it;
     * keys without a row stay null.
     */
    private void loadAppStatesByTrigger(LongSparseArray<AppStateEntity> array) {
        // An empty map runs no query.
        if (array.isEmpty()) {
            return;
        }
        // Large key sets are queried in batches of 999 keys
        if (array.size() > QUERY_BATCH_SIZE) {
            // Batches start with null values, filled by the recursive call.
            LongSparseArray<AppStateEntity> batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
            int size = array.size();
            int index = 0;
            batches: while (true) {
                int batchCount = 0;
                while (index < size) {
                    batch.put(array.keyAt(index), null);
                    index++;
                    // A full batch is loaded, copied back and replaced, and continue batches
                    // restarts the count.
                    if (++batchCount == QUERY_BATCH_SIZE) {
                        loadAppStatesByTrigger(batch);
                        // putAll copies the batch's app states into the caller's map.
                        array.putAll(batch);
                        batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
                        continue batches;
                    }
                }
                if (batchCount > 0) {
                    loadAppStatesByTrigger(batch);
                    // The final partial batch is copied back too.
                    array.putAll(batch);
                }
                // Keeps chunked maps from reaching the single-query path.
                return;
            }
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        // Selects all app_state columns for the given trigger ids.
        builder.append("SELECT `appStateId`,`correspondingTriggerId`,`locationPermission`,`batteryLevel`,`lastRuleUpdate`,`viewState`,`foregroundServiceEnabled` FROM `app_state` WHERE `correspondingTriggerId` IN (");
        int size = array.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size + 0);
        int argIndex = 1;
        for (int i = 0; i < array.size(); i++) {
            query.bindLong(argIndex, array.keyAt(i));
            argIndex++;
        }
        // false because no nested queries run while this cursor is open.
        Cursor cursor = DBUtil.query(__db, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndex(cursor, "correspondingTriggerId");
            // With no key column every slot stays null.
            if (keyIndex == -1) {
                return;
            }
            int appStateIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "appStateId");
            int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingTriggerId");
            int locationPermissionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locationPermission");
            int batteryLevelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "batteryLevel");
            int lastRuleUpdateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastRuleUpdate");
            int viewStateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "viewState");
            int foregroundServiceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "foregroundServiceEnabled");
            while (cursor.moveToNext()) {
                long key = cursor.getLong(keyIndex);
                // containsKey, since slots hold null until filled.
                if (array.containsKey(key)) {
                    long triggerId = cursor.getLong(triggerIdIndex);
                    String permissionValue = cursor.isNull(locationPermissionIndex) ? null : cursor.getString(locationPermissionIndex);
                    // The stored permission text is parsed back by __deviceConverter.
                    LocationPermission locationPermission = __deviceConverter.parseLocationPermission(permissionValue);
                    int batteryLevel = cursor.getInt(batteryLevelIndex);
                    Long lastRuleUpdate = cursor.isNull(lastRuleUpdateIndex) ? null
                            : Long.valueOf(cursor.getLong(lastRuleUpdateIndex));
                    Instant lastRuleUpdateInstant = __instantConverter.toInstant(lastRuleUpdate);
                    String viewStateValue = cursor.isNull(viewStateIndex) ? null : cursor.getString(viewStateIndex);
                    // The view state text is parsed back into an AppRunState.
                    AppRunState viewState = __viewStateConverter.parseViewState(viewStateValue);
                    // Any non-zero integer reads as true, matching the 1 or 0 the adapter writes.
                    boolean foregroundServiceEnabled = cursor.getInt(foregroundServiceIndex) != 0;
                    AppStateEntity appState = new AppStateEntity(triggerId, locationPermission, batteryLevel,
                            lastRuleUpdateInstant, viewState, foregroundServiceEnabled);
                    // The id is set after construction so handleAppState and deleteAppStates can
                    // match the row.
                    appState.setAppStateId(cursor.getLong(appStateIdIndex));
                    // put replaces, so several app state rows for one trigger id leave the last
                    // one read.
                    array.put(key, appState);
                }
            }
        } finally {
            // Closed on every path.
            cursor.close();
        }
    }

    /**
     * Reads the first pending beacon whose triggerChainId equals the given text, with its zone
     * info and one beacon detection, or null when none matches.
     */
    @Override
    public Object findPendingBeaconByChainId(String triggerChainId, Continuation<? super PendingBeaconWithRelationships> continuation) {
        // The id is a raw String bound unconverted, so it must equal the stored text exactly.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM pending_beacon WHERE triggerChainId = ?", 1);
        // A null id binds NULL, and triggerChainId = NULL matches no row.
        if (triggerChainId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, triggerChainId);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, true, signal, new Callable<PendingBeaconWithRelationships>() {
            @Override
            public PendingBeaconWithRelationships call() throws Exception {
                PointDao.this.__db.beginTransaction();
                PendingBeaconWithRelationships result;
                try {
                    RoomDatabase db = PointDao.this.__db;
                    RoomSQLiteQuery query = statement;
                    // Stays null; it is the fallback for a NULL spatialObject column.
                    String absentValue = null;
                    PendingBeaconEntity pendingBeacon = null;
                    result = null;
                    // true because nested loaders query while this cursor is open.
                    Cursor cursor = DBUtil.query(db, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        // Both maps key on eventId, each holding one value per key.
                        LongSparseArray zoneInfos = new LongSparseArray<>();
                        LongSparseArray beaconDetections = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            zoneInfos.put(cursor.getLong(eventIdIndex), null);
                            beaconDetections.put(cursor.getLong(eventIdIndex), null);
                        }
                        // Rewinds before reading the first row.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadZones(zoneInfos);
                        PointDao.this.attachBeaconDetections(beaconDetections);
                        // Only the first row is used.
                        if (cursor.moveToFirst()) {
                            // Builds the entity when any column holds a value.
                            if (!cursor.isNull(triggerChainIdIndex) || !cursor.isNull(spatialObjectIndex)
                                    || !cursor.isNull(eventIdIndex)) {
                                String chainIdValue = cursor.isNull(triggerChainIdIndex) ? null
                                        : cursor.getString(triggerChainIdIndex);
                                UUID chainId = PointDao.this.__uuidConverter.parseUuid(chainIdValue);
                                String spatialObjectValue = !cursor.isNull(spatialObjectIndex) ? cursor.getString(spatialObjectIndex)
                                        : absentValue;
                                ISpatialObject spatialObject = PointDao.this.__spatialObjectConverter.parseSpatialObject(spatialObjectValue);
                                long eventId = cursor.getLong(eventIdIndex);
                                pendingBeacon = new PendingBeaconEntity(chainId, spatialObject, eventId);
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfos.get(cursor.getLong(eventIdIndex));
                            // Null when no detection points at this eventId.
                            BeaconDetectedWithRelationships beaconDetected = (BeaconDetectedWithRelationships) beaconDetections.get(cursor.getLong(eventIdIndex));
                            result = new PendingBeaconWithRelationships(pendingBeacon, zoneInfo, beaconDetected);
                        }
                        // Marked successful whether or not a row matched.
                        PointDao.this.__db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    PointDao.this.__db.endTransaction();
                }
                return result;
            }
        }, continuation);
    }
	/**
	 * Reads the lifecycle notification with the given id, with its app info, device info and one
	 * lifecycle event, or null when no row has that id.
	 */
	@Override
	public Object getLifecycleByNotificationId(long notificationId, Continuation<? super LifecycleNotificationWithRelationships> continuation) {
		final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE notificationId = ?",
				1);
		// The id is a primitive, so the parameter is never NULL.
		statement.bindLong(1, notificationId);
		CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(__db, true, cancellationSignal, new Callable<LifecycleNotificationWithRelationships>() {
			@Override
			public LifecycleNotificationWithRelationships call() throws Exception {
				__db.beginTransaction();
				LifecycleNotificationWithRelationships result;
				try {
					// Stays null when the row is missing or all of its columns are NULL.
					LifecycleNotificationEventEntity event = null;
					result = null;
					// true because loaders query while this cursor is open.
					Cursor cursor = DBUtil.query(__db, statement, true, null);
					try {
						int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
						int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
						int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
						int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
						int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
						int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
						int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
						// Typed maps here, all keyed by notificationId with one value each.
						LongSparseArray<AppInfoEntity> appInfos = new LongSparseArray<>();
						LongSparseArray<DeviceInfoEntity> deviceInfos = new LongSparseArray<>();
						LongSparseArray<LifecycleEventWithRelationships> lifecycleEvents = new LongSparseArray<>();
						// Collect the keys first so the related rows can be loaded in bulk
						while (cursor.moveToNext()) {
							appInfos.put(cursor.getLong(notificationIdIndex), null);
							deviceInfos.put(cursor.getLong(notificationIdIndex), null);
							lifecycleEvents.put(cursor.getLong(notificationIdIndex), null);
						}
						// Rewinds before reading the first row.
						cursor.moveToPosition(-1);
						loadAppInfos(appInfos);
						loadDeviceInfos(deviceInfos);
						// Fills each slot with one lifecycle event and its app state.
						loadLifecycleEvents(lifecycleEvents);
						// Only the first row is used.
						if (cursor.moveToFirst()) {
							// Builds the entity when any column holds a value.
							if (!cursor.isNull(notificationIdIndex) || !cursor.isNull(notificationTypeIndex)
									|| !cursor.isNull(installRefIndex) || !cursor.isNull(projectIdIndex)
									|| !cursor.isNull(retryCountIndex) || !cursor.isNull(submissionTimeIndex)
									|| !cursor.isNull(lifecycleIdIndex)) {
								String typeValue = cursor.isNull(notificationTypeIndex) ? null
										: cursor.getString(notificationTypeIndex);
								NotificationType type = __notificationTypeConverter.toNotificationType(typeValue);
								String installRefValue = cursor.isNull(installRefIndex) ? null
										: cursor.getString(installRefIndex);
								UUID installRef = __uuidConverter.parseUuid(installRefValue);
								String projectIdValue = cursor.isNull(projectIdIndex) ? null
										: cursor.getString(projectIdIndex);
								UUID projectId = __uuidConverter.parseUuid(projectIdValue);
								int retryCount = cursor.getInt(retryCountIndex);
								Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
										: Long.valueOf(cursor.getLong(submissionTimeIndex));
								Instant submissionTime = __instantConverter.toInstant(submissionTimeValue);
								String lifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null
										: cursor.getString(lifecycleIdIndex);
								UUID lifecycleId = __uuidConverter.parseUuid(lifecycleIdValue);
								event = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionTime, lifecycleId);
								// The id is restored after construction from the key column.
								event.setNotificationId(cursor.getLong(notificationIdIndex));
							}
							AppInfoEntity appInfo = appInfos.get(cursor.getLong(notificationIdIndex));
							DeviceInfoEntity deviceInfo = deviceInfos.get(cursor.getLong(notificationIdIndex));
							LifecycleEventWithRelationships lifecycleEvent = lifecycleEvents.get(cursor.getLong(notificationIdIndex));
							// The wrapper is created whenever a row exists, even with a null
							// entity.
							result = new LifecycleNotificationWithRelationships(event, appInfo, deviceInfo, lifecycleEvent);
						}
						// Marked successful whether or not a row was found.
						__db.setTransactionSuccessful();
					} finally {
						cursor.close();
						statement.release();
					}
				} finally {
					__db.endTransaction();
				}
				return result;
			}
		}, continuation);
	}

	/**
	 * Returns the first lifecycle notification with the given lifecycleId as a bare entity without
	 * relations, or null when none matches.
	 */
	@Override
	public Object getLifecycleByLifecycleId(UUID lifecycleId, Continuation<? super LifecycleNotificationEventEntity> continuation) {
		final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE lifecycleId = ?",
				1);
		// Formatted by the same converter used on insert; a null result binds NULL and matches no
		// row.
		String lifecycleIdValue = __uuidConverter.formatUuid(lifecycleId);
		if (lifecycleIdValue == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, lifecycleIdValue);
		}
		CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
		// false because this read is a single query with no relations, and no transaction is
		// opened below.
		return CoroutinesRoom.execute(__db, false, cancellationSignal, new Callable<LifecycleNotificationEventEntity>() {
			@Override
			public LifecycleNotificationEventEntity call() throws Exception {
				LifecycleNotificationEventEntity result = null;
				// false: no further queries run while this cursor is open.
				Cursor cursor = DBUtil.query(__db, statement, false, null);
				try {
					int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
					int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
					int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
					int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
					int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
					int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
					int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
					// No all-NULL test here: any returned row builds an entity.
					if (cursor.moveToFirst()) {
						String typeValue = cursor.isNull(notificationTypeIndex) ? null : cursor.getString(notificationTypeIndex);
						NotificationType type = __notificationTypeConverter.toNotificationType(typeValue);
						String installRefValue = cursor.isNull(installRefIndex) ? null : cursor.getString(installRefIndex);
						UUID installRef = __uuidConverter.parseUuid(installRefValue);
						String projectIdValue = cursor.isNull(projectIdIndex) ? null : cursor.getString(projectIdIndex);
						UUID projectId = __uuidConverter.parseUuid(projectIdValue);
						int retryCount = cursor.getInt(retryCountIndex);
						Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
								: Long.valueOf(cursor.getLong(submissionTimeIndex));
						Instant submissionTime = __instantConverter.toInstant(submissionTimeValue);
						String storedLifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null : cursor.getString(lifecycleIdIndex);
						UUID storedLifecycleId = __uuidConverter.parseUuid(storedLifecycleIdValue);
						result = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionTime, storedLifecycleId);
						// The id is restored after construction.
						result.setNotificationId(cursor.getLong(notificationIdIndex));
					}
				} finally {
					cursor.close();
					statement.release();
				}
				// Returned after the finally block has closed the cursor and released the query.
				return result;
			}
		}, continuation);
	}

	/**
	 * Returns no classes: every converter this DAO uses is constructed in its own fields, none
	 * supplied from outside.
	 */
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}

	/**
	 * Puts into each notification id's slot the app_info row pointing at it; keys without a row
	 * stay null.
	 */
	private void loadAppInfos(LongSparseArray<AppInfoEntity> appInfos) {
		// An empty map runs no query.
		if (appInfos.isEmpty()) {
			return;
		}
		// SQLite allows at most 999 bind parameters per statement, so larger key sets are loaded in chunks
		if (appInfos.size() > QUERY_BATCH_SIZE) {
			// Chunks start with null values and are filled by the recursive call.
			LongSparseArray<AppInfoEntity> chunk = new LongSparseArray<>(QUERY_BATCH_SIZE);
			int limit = appInfos.size();
			int index = 0;
			int chunkSize = 0;
			while (index < limit) {
				chunk.put(appInfos.keyAt(index), null);
				index++;
				chunkSize++;
				if (chunkSize == QUERY_BATCH_SIZE) {
					loadAppInfos(chunk);
					// putAll copies the chunk's results back into the caller's map.
					appInfos.putAll(chunk);
					chunk = new LongSparseArray<>(QUERY_BATCH_SIZE);
					chunkSize = 0;
				}
			}
			if (chunkSize > 0) {
				loadAppInfos(chunk);
				// The final partial chunk is copied back too.
				appInfos.putAll(chunk);
			}
			// Keeps chunked maps from reaching the single-query path.
			return;
		}
		StringBuilder builder = StringUtil.newStringBuilder();
		// Selects all nine app_info columns for the given ids.
		builder.append("SELECT `appInfoId`,`correspondingNotificationId`,`customerApplicationId`,`appBuildVersion`,`customEventMetaData`,`minSdkVersion`,`compileSdkVersion`,`targetSdkVersion`,`sdkVersion` FROM `app_info` WHERE `correspondingNotificationId` IN (");
		int argCount = appInfos.size();
		StringUtil.appendPlaceholders(builder, argCount);
		// The argument count equals the number of placeholders.
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), argCount);
		int argIndex = 1;
		for (int i = 0; i < appInfos.size(); i++) {
			query.bindLong(argIndex, appInfos.keyAt(i));
			argIndex++;
		}
		// false because no nested queries run while this cursor is open.
		Cursor cursor = DBUtil.query(__db, query, false, null);
		try {
			int keyIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
			// With no key column every slot stays null.
			if (keyIndex == -1) {
				return;
			}
			int appInfoIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "appInfoId");
			int correspondingNotificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingNotificationId");
			int customerApplicationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customerApplicationId");
			int appBuildVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "appBuildVersion");
			int customEventMetaDataIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customEventMetaData");
			int minSdkVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "minSdkVersion");
			int compileSdkVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "compileSdkVersion");
			int targetSdkVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetSdkVersion");
			int sdkVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sdkVersion");
			while (cursor.moveToNext()) {
				long key = cursor.getLong(keyIndex);
				// containsKey, since slots hold null until filled.
				if (appInfos.containsKey(key)) {
					long correspondingNotificationId = cursor.getLong(correspondingNotificationIdIndex);
					String customerApplicationId = cursor.isNull(customerApplicationIdIndex) ? null : cursor.getString(customerApplicationIdIndex);
					String appBuildVersion = cursor.isNull(appBuildVersionIndex) ? null : cursor.getString(appBuildVersionIndex);
					String customEventMetaDataValue = cursor.isNull(customEventMetaDataIndex) ? null : cursor.getString(customEventMetaDataIndex);
					// The metadata text is rebuilt into a map by the map converter.
					Map<String, String> customEventMetaData = __mapConverter.parseMetaData(customEventMetaDataValue);
					String minSdkVersion = cursor.isNull(minSdkVersionIndex) ? null : cursor.getString(minSdkVersionIndex);
					String compileSdkVersion = cursor.isNull(compileSdkVersionIndex) ? null : cursor.getString(compileSdkVersionIndex);
					String targetSdkVersion = cursor.isNull(targetSdkVersionIndex) ? null : cursor.getString(targetSdkVersionIndex);
					String sdkVersion = cursor.isNull(sdkVersionIndex) ? null : cursor.getString(sdkVersionIndex);
					AppInfoEntity appInfo = new AppInfoEntity(correspondingNotificationId, customerApplicationId, appBuildVersion,
							customEventMetaData, minSdkVersion, compileSdkVersion, targetSdkVersion, sdkVersion);
					// The id is set after construction so deleteAppInfo can match the row.
					appInfo.setAppInfoId(cursor.getLong(appInfoIdIndex));
					// put replaces, so several app info rows for one notification leave the last
					// one read.
					appInfos.put(key, appInfo);
				}
			}
		} finally {
			// Closed on every path.
			cursor.close();
		}
	}
}
