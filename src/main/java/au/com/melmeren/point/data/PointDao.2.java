package au.com.melmeren.point.data;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.EventBeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.EventBeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.EventFenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.EventFenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.EventLifecycleEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LocationEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.ZoneEntity;

// Room DAO implementation: the constructor builds the insert, delete and update adapters
// for the database entities, using the type converters declared below.
public final class PointDao extends BasePointDao {
  /**
   * Each converter is created once per DAO and shared by every adapter below. The adapters are
   * inner classes that read these fields, so the converters must stay instance fields that are set
   * before the constructor body runs.
   */
  private final UuidConverter __uuidConverter = new UuidConverter();

  private final NotificationTypeConverter __notificationTypeConverter = new NotificationTypeConverter();

  private final InstantConverter __instantConverter = new InstantConverter();

  private final ProximityConverter __proximityConverter = new ProximityConverter();

  private final EnumConverter __enumConverter = new EnumConverter();

  private final SpatialObjectJsonMapper __spatialObjectConverter = new SpatialObjectJsonMapper();

  private final MetaDataMapper __mapConverter = new MetaDataMapper();

  private final LocationPermissionAdapter __deviceConverter = new LocationPermissionAdapter();

  private final ViewStateConverter __viewStateConverter = new ViewStateConverter();

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationEventEntity> __insertionAdapterOfNotificationEventEntity;

  private final EntityInsertionAdapter<LifecycleNotificationEventEntity> __insertionAdapterOfLifecycleNotificationEventEntity;

  private final EntityInsertionAdapter<EventFenceEnteredEntity> __insertionAdapterOfEventFenceEnteredEntity;

  private final EntityInsertionAdapter<EventBeaconDetectedEntity> __insertionAdapterOfEventBeaconDetectedEntity;

  private final EntityInsertionAdapter<EventBeaconLostEntity> __insertionAdapterOfEventBeaconLostEntity;

  private final EntityInsertionAdapter<EventLifecycleEntity> __insertionAdapterOfEventLifecycleEntity;

  private final EntityInsertionAdapter<LocationEntity> __insertionAdapterOfLocationEntity;

  private final EntityInsertionAdapter<EventFenceExitedEntity> __insertionAdapterOfEventFenceExitedEntity;

  private final EntityInsertionAdapter<PendingFenceEntity> __insertionAdapterOfPendingFenceEntity;

  private final EntityInsertionAdapter<PendingBeaconEntity> __insertionAdapterOfPendingBeaconEntity;

  private final EntityInsertionAdapter<AppInfoEntity> __insertionAdapterOfAppInfoEntity;

  private final EntityInsertionAdapter<AppStateEntity> __insertionAdapterOfAppStateEntity;

  private final EntityInsertionAdapter<DeviceInfoEntity> __insertionAdapterOfDeviceInfoEntity;

  private final EntityInsertionAdapter<ZoneEntity> __insertionAdapterOfZoneEntity;

  private final EntityDeletionOrUpdateAdapter<PendingFenceEntity> __deletionAdapterOfPendingFenceEntity;

  private final EntityDeletionOrUpdateAdapter<PendingBeaconEntity> __deletionAdapterOfPendingBeaconEntity;

  private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> __deletionAdapterOfLifecycleNotificationEventEntity;

  private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> __deletionAdapterOfNotificationEventEntity;

  private final EntityDeletionOrUpdateAdapter<ZoneEntity> __deletionAdapterOfZoneEntity;

  private final EntityDeletionOrUpdateAdapter<AppInfoEntity> __deletionAdapterOfAppInfoEntity;

  private final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> __deletionAdapterOfDeviceInfoEntity;

  private final EntityDeletionOrUpdateAdapter<EventFenceEnteredEntity> __deletionAdapterOfEventFenceEnteredEntity;

  private final EntityDeletionOrUpdateAdapter<EventFenceExitedEntity> __deletionAdapterOfEventFenceExitedEntity;

  private final EntityDeletionOrUpdateAdapter<EventBeaconDetectedEntity> __deletionAdapterOfEventBeaconDetectedEntity;

  private final EntityDeletionOrUpdateAdapter<EventBeaconLostEntity> __deletionAdapterOfEventBeaconLostEntity;

  private final EntityDeletionOrUpdateAdapter<EventLifecycleEntity> __deletionAdapterOfEventLifecycleEntity;

  private final EntityDeletionOrUpdateAdapter<LocationEntity> __deletionAdapterOfLocationEntity;

  private final EntityDeletionOrUpdateAdapter<AppStateEntity> __deletionAdapterOfAppStateEntity;

  private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> __updateAdapterOfNotificationEventEntity;

  private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> __updateAdapterOfLifecycleNotificationEventEntity;

  /**
   * Field initializers run before this body, so every converter already exists when the adapters
   * are built. Each adapter pairs one SQL string with a bind method whose parameter indices must
   * follow that SQL's column list exactly.
   */
  public PointDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationEventEntity = new EntityInsertionAdapter<NotificationEventEntity>(__db) {
      @Override
      public String createQuery() {
        // The key goes through nullif(?, 0). Binding 0 turns it into NULL, so SQLite assigns the
        // next rowid instead of storing 0. A notificationId of 42 is stored as 42, and if row 42
        // already exists, OR ABORT fails the statement with a constraint error rather than
        // replacing the row.
        return "INSERT OR ABORT INTO `notification_event_entity` (`notificationId`,`triggerChainId`,`notificationType`,`installRef`,`projectId`,`retryCount`,`submissionTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEventEntity value) {
        // The key is bound even when it is 0, because the nullif in the query decides whether a
        // new key is generated. It must stay parameter 1 for that rule to apply.
        stmt.bindLong(1, value.getNotificationId());
        final String _tmp;
        // UUIDs are stored as text. A null from the converter is written as SQL NULL, so whether
        // the insert succeeds then depends on the column's nullability in the schema.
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
        // retryCount is a primitive, so it is always bound and never NULL.
        stmt.bindLong(6, value.getRetryCount());
        final Long _tmp_4;
        // Instants are stored as epoch milliseconds in an integer column; one second after the
        // epoch is stored as 1000. A null result is written as SQL NULL.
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
        // The same nullif(?, 0) rule applies to notificationId here. lifecycleId is the last
        // column, so it is parameter 7.
        return "INSERT OR ABORT INTO `lifecycle_notification_event_entity` (`notificationId`,`notificationType`,`installRef`,`projectId`,`retryCount`,`submissionTime`,`lifecycleId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LifecycleNotificationEventEntity value) {
        // Passing 0 asks SQLite for a generated key. Any other value is inserted as given and
        // aborts on a duplicate.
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
        // lifecycleId is bound last to match its position in the column list of the query above.
        _tmp_4 = __uuidConverter.formatUuid(value.getLifecycleId());
        if (_tmp_4 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_4);
        }
      }
    };
    this.__insertionAdapterOfEventFenceEnteredEntity = new EntityInsertionAdapter<EventFenceEnteredEntity>(__db) {
      @Override
      public String createQuery() {
        // This query has no nullif. correspondingNotificationId and triggerId are stored exactly
        // as given, so the caller must supply both, and 0 is stored as 0.
        return "INSERT OR ABORT INTO `event_fence_entered` (`correspondingNotificationId`,`fenceId`,`fenceName`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventFenceEnteredEntity value) {
        // A primitive long, so it is never NULL. It is written without checking that a matching
        // notification row exists.
        stmt.bindLong(1, value.getCorrespondingNotificationId());
        final String _tmp;
        _tmp = __uuidConverter.formatUuid(value.getFenceId());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // fenceName is a plain string with no converter. A null name is stored as SQL NULL, not as
        // an empty string.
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
        // localEventTime is already a string and is stored unchanged. eventTime, by contrast, goes
        // through the instant converter to epoch milliseconds.
        if (value.getLocalEventTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLocalEventTime());
        }
        // triggerId is the column the delete adapter for this table matches on. The value bound
        // here is the one a later delete must pass.
        stmt.bindLong(6, value.getTriggerId());
      }
    };
    this.__insertionAdapterOfEventBeaconDetectedEntity = new EntityInsertionAdapter<EventBeaconDetectedEntity>(__db) {
      @Override
      public String createQuery() {
        // Same layout as event_fence_entered, plus a proximity column. There is no nullif, so
        // every id comes from the caller.
        return "INSERT OR ABORT INTO `event_beacon_detected` (`correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventBeaconDetectedEntity value) {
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
        // Proximity is stored as text produced by its converter, and a null becomes SQL NULL.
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
    this.__insertionAdapterOfEventBeaconLostEntity = new EntityInsertionAdapter<EventBeaconLostEntity>(__db) {
      @Override
      public String createQuery() {
        // This table has the detected-beacon columns plus dwellTime, so from parameter 5 onward
        // every index is shifted by one compared with event_beacon_detected.
        return "INSERT OR ABORT INTO `event_beacon_lost` (`correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventBeaconLostEntity value) {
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
        // dwellTime is a primitive long and is always bound.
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
    this.__insertionAdapterOfEventLifecycleEntity = new EntityInsertionAdapter<EventLifecycleEntity>(__db) {
      @Override
      public String createQuery() {
        // eventType comes first here, unlike the other event tables, so
        // correspondingNotificationId is parameter 2.
        return "INSERT OR ABORT INTO `event_lifecycle` (`eventType`,`correspondingNotificationId`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLifecycleEntity value) {
        final String _tmp;
        // The event type is stored as text produced by the enum converter.
        _tmp = __enumConverter.toDatabaseValue(value.getEventType());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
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
    this.__insertionAdapterOfLocationEntity = new EntityInsertionAdapter<LocationEntity>(__db) {
      @Override
      public String createQuery() {
        // locationId is generated through nullif(?, 0). correspondingTriggerId has no nullif and
        // is stored as given.
        return "INSERT OR ABORT INTO `location` (`locationId`,`correspondingTriggerId`,`longitude`,`latitude`,`horizontalAccuracy`,`time`,`altitude`,`verticalAccuracy`,`bearing`,`speed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
        stmt.bindLong(1, value.getLocationId());
        stmt.bindLong(2, value.getCorrespondingTriggerId());
        // Longitude, latitude and horizontal accuracy are primitive doubles and are always bound.
        // Only the four measurements further down may be NULL.
        stmt.bindDouble(3, value.getLongitude());
        stmt.bindDouble(4, value.getLatitude());
        stmt.bindDouble(5, value.getHorizontalAccuracy());
        final Long _tmp;
        _tmp = __instantConverter.toEpochMillis(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        // Altitude, vertical accuracy, bearing and speed are boxed. A missing reading is stored as
        // SQL NULL rather than 0, so it stays distinguishable from a real zero.
        if (value.getAltitude() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getAltitude());
        }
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
    this.__insertionAdapterOfEventFenceExitedEntity = new EntityInsertionAdapter<EventFenceExitedEntity>(__db) {
      @Override
      public String createQuery() {
        // Nine columns with no nullif. distance and distanceRequired sit between fenceName and
        // dwellTime, which shifts eventTime to parameter 7.
        return "INSERT OR ABORT INTO `event_fence_exited` (`correspondingNotificationId`,`fenceId`,`fenceName`,`distance`,`distanceRequired`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventFenceExitedEntity value) {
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
        // Both distances are primitive doubles and are always bound.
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
        // This query has no nullif on eventId. eventId is also the key the matching delete uses,
        // so the caller must assign it, and 0 is stored as 0.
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
        // The spatial object is stored as JSON text. A null result from the mapper is written as
        // SQL NULL.
        _tmp_1 = __spatialObjectConverter.spatialObjectToJson(value.getSpatialObject());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        stmt.bindLong(3, value.getEventId());
      }
    };
    this.__insertionAdapterOfPendingBeaconEntity = new EntityInsertionAdapter<PendingBeaconEntity>(__db) {
      @Override
      public String createQuery() {
        // Same shape and rules as pending_fence. The two tables differ only in name.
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
        // appInfoId is generated through nullif(?, 0). correspondingNotificationId is stored as
        // given.
        return "INSERT OR ABORT INTO `app_info` (`appInfoId`,`correspondingNotificationId`,`customerApplicationId`,`appBuildVersion`,`customEventMetaData`,`minSdkVersion`,`compileSdkVersion`,`targetSdkVersion`,`sdkVersion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppInfoEntity value) {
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
        // The metadata map is serialized to JSON text. A null result becomes SQL NULL.
        _tmp = __mapConverter.metaDataToJson(value.getCustomEventMetaData());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        // The SDK version fields are strings, each stored unchanged or as NULL.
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
        // appStateId is generated through nullif(?, 0). This table links by correspondingTriggerId
        // rather than by a notification id.
        return "INSERT OR ABORT INTO `app_state` (`appStateId`,`correspondingTriggerId`,`locationPermission`,`batteryLevel`,`lastRuleUpdate`,`viewState`,`foregroundServiceEnabled`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppStateEntity value) {
        stmt.bindLong(1, value.getAppStateId());
        stmt.bindLong(2, value.getCorrespondingTriggerId());
        final String _tmp;
        // The location permission is stored as a JSON string produced by the adapter.
        _tmp = __deviceConverter.locationPermissionToJson(value.getLocationPermission());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // batteryLevel is a primitive, so it is always bound, and its value is not range-checked
        // here.
        stmt.bindLong(4, value.getBatteryLevel());
        final Long _tmp_1;
        _tmp_1 = __instantConverter.toEpochMillis(value.getLastRuleUpdate());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        final String _tmp_2;
        // The view state is stored as the text produced by the view state converter.
        _tmp_2 = __viewStateConverter.formatViewState(value.getViewState());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        final int _tmp_3;
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        _tmp_3 = value.getForegroundServiceEnabled() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
      }
    };
    this.__insertionAdapterOfDeviceInfoEntity = new EntityInsertionAdapter<DeviceInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // deviceInfoId is generated through nullif(?, 0). The remaining columns are plain strings
        // or NULL.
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
    this.__insertionAdapterOfZoneEntity = new EntityInsertionAdapter<ZoneEntity>(__db) {
      @Override
      public String createQuery() {
        // zoneId is the generated key through nullif(?, 0). The separate id column holds a UUID as
        // text and is not the primary key bound for deletes.
        return "INSERT OR ABORT INTO `zone_info` (`zoneId`,`correspondingNotificationId`,`id`,`name`,`customData`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZoneEntity value) {
        stmt.bindLong(1, value.getZoneId());
        stmt.bindLong(2, value.getCorrespondingNotificationId());
        final String _tmp;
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
        // customData uses the same map-to-JSON mapper as customEventMetaData in app_info.
        _tmp_1 = __mapConverter.metaDataToJson(value.getCustomData());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
      }
    };
    // Deletion adapters bind only the key column, and all other fields of the entity are ignored.
    // Matching is by eventId, so the entity must carry the same eventId it was inserted with.
    this.__deletionAdapterOfPendingFenceEntity = new EntityDeletionOrUpdateAdapter<PendingFenceEntity>(__db) {
      @Override
      public String createQuery() {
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
        // Generated keys are never 0, because nullif turns 0 into NULL on insert. An entity that
        // still holds 0 from before insertion therefore deletes nothing.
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
        return "DELETE FROM `notification_event_entity` WHERE `notificationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEventEntity value) {
        stmt.bindLong(1, value.getNotificationId());
      }
    };
    this.__deletionAdapterOfZoneEntity = new EntityDeletionOrUpdateAdapter<ZoneEntity>(__db) {
      @Override
      public String createQuery() {
        // This deletes by zoneId, the generated key, not by the UUID stored in the id column.
        return "DELETE FROM `zone_info` WHERE `zoneId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ZoneEntity value) {
        stmt.bindLong(1, value.getZoneId());
      }
    };
    this.__deletionAdapterOfAppInfoEntity = new EntityDeletionOrUpdateAdapter<AppInfoEntity>(__db) {
      @Override
      public String createQuery() {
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
        return "DELETE FROM `device_info` WHERE `deviceInfoId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfoEntity value) {
        stmt.bindLong(1, value.getDeviceInfoId());
      }
    };
    this.__deletionAdapterOfEventFenceEnteredEntity = new EntityDeletionOrUpdateAdapter<EventFenceEnteredEntity>(__db) {
      @Override
      public String createQuery() {
        // Event tables delete by triggerId, not by correspondingNotificationId. Every row in this
        // table with the given triggerId is removed.
        return "DELETE FROM `event_fence_entered` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventFenceEnteredEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfEventFenceExitedEntity = new EntityDeletionOrUpdateAdapter<EventFenceExitedEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `event_fence_exited` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventFenceExitedEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfEventBeaconDetectedEntity = new EntityDeletionOrUpdateAdapter<EventBeaconDetectedEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `event_beacon_detected` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventBeaconDetectedEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfEventBeaconLostEntity = new EntityDeletionOrUpdateAdapter<EventBeaconLostEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `event_beacon_lost` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventBeaconLostEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfEventLifecycleEntity = new EntityDeletionOrUpdateAdapter<EventLifecycleEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `event_lifecycle` WHERE `triggerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventLifecycleEntity value) {
        stmt.bindLong(1, value.getTriggerId());
      }
    };
    this.__deletionAdapterOfLocationEntity = new EntityDeletionOrUpdateAdapter<LocationEntity>(__db) {
      @Override
      public String createQuery() {
        // locationId is the generated key, so the entity must hold the id SQLite assigned, not 0.
        return "DELETE FROM `location` WHERE `locationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
        stmt.bindLong(1, value.getLocationId());
      }
    };
    this.__deletionAdapterOfAppStateEntity = new EntityDeletionOrUpdateAdapter<AppStateEntity>(__db) {
      @Override
      public String createQuery() {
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
        // notificationId appears both in SET and in WHERE, and both take the same getter value
        // (parameters 1 and 8). The key therefore never changes. If no row has that id, nothing is
        // updated and no row is inserted.
        return "UPDATE OR ABORT `notification_event_entity` SET `notificationId` = ?,`triggerChainId` = ?,`notificationType` = ?,`installRef` = ?,`projectId` = ?,`retryCount` = ?,`submissionTime` = ? WHERE `notificationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEventEntity value) {
        // Parameter 1 is the SET value for the key. It is kept equal to parameter 8 so the update
        // never moves a row to a new key.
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
        // Parameter 8 binds the WHERE clause. Its index follows the seven SET parameters, so
        // adding a column to SET moves it.
        stmt.bindLong(8, value.getNotificationId());
      }
    };
    this.__updateAdapterOfLifecycleNotificationEventEntity = new EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity>(__db) {
      @Override
      public String createQuery() {
        // The same key rule as the notification update applies. lifecycleId is an ordinary column
        // here, not part of the match.
        return "UPDATE OR ABORT `lifecycle_notification_event_entity` SET `notificationId` = ?,`notificationType` = ?,`installRef` = ?,`projectId` = ?,`retryCount` = ?,`submissionTime` = ?,`lifecycleId` = ? WHERE `notificationId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LifecycleNotificationEventEntity value) {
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
        // Parameter 8 is the WHERE key and repeats the value bound as parameter 1.
        stmt.bindLong(8, value.getNotificationId());
      }
    };
  }
}
