package au.com.melmeren.point.data;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;

/**
 * Holds one insertion adapter and one deletion adapter for each of the fourteen entity types. Only
 * DeviceInfoEntity and LocationDetailsEntity also have update adapters.
 */
public final class PointDao extends BasePointDao {

    // Type converters used when reading and writing entity columns
    private final InstantConverter __instantConverter = new InstantConverter();
    /**
     * Each converter is created once per DAO instance and reused for every column it handles, so
     * it is not shared with other DAOs.
     */
    private final UuidConverter __uuidConverter = new UuidConverter();
    private final LocationConverter __locationConverter = new LocationConverter();
    private final StringListConverter __stringListConverter = new StringListConverter();
    private final MapConverter __mapConverter = new MapConverter();
    private final JsonConverter __jsonConverter = new JsonConverter();
    private final EventTypeConverter __eventTypeConverter = new EventTypeConverter();
    private final AppStateConverter __appStateConverter = new AppStateConverter();
    private final DurationConverter __durationConverter = new DurationConverter();

    /**
     * All adapters run their statements against this one database, so every write from this DAO
     * goes to the same store.
     */
    private final RoomDatabase __db;


    /**
     * Each insertion adapter binds one entity type's fields to a prepared INSERT. A new entity
     * type needs its own adapter here before it can be written.
     */
    private final EntityInsertionAdapter<LocationDetailsEntity> __insertionAdapterOfLocationDetailsEntity;

    private final EntityInsertionAdapter<DeviceInfoEntity> __insertionAdapterOfDeviceInfoEntity;

    private final EntityInsertionAdapter<AppStateEntity> __insertionAdapterOfAppStateEntity;

    private final EntityInsertionAdapter<AppInfoEntity> __insertionAdapterOfAppInfoEntity;

    private final EntityInsertionAdapter<ZoneInfoEntity> __insertionAdapterOfZoneInfoEntity;

    private final EntityInsertionAdapter<PendingFenceEntity> __insertionAdapterOfPendingFenceEntity;

    private final EntityInsertionAdapter<PendingBeaconEntity> __insertionAdapterOfPendingBeaconEntity;

    private final EntityInsertionAdapter<BeaconDetectedEntity> __insertionAdapterOfBeaconDetectedEntity;
    private final EntityInsertionAdapter<BeaconLostEntity> __insertionAdapterOfBeaconLostEntity;
    private final EntityInsertionAdapter<FenceEnteredEntity> __insertionAdapterOfFenceEnteredEntity;
    private final EntityInsertionAdapter<FenceExitedEntity> __insertionAdapterOfFenceExitedEntity;
    private final EntityInsertionAdapter<NotificationEventEntity> __insertionAdapterOfNotificationEventEntity;
    private final EntityInsertionAdapter<LifecycleNotificationEventEntity> __insertionAdapterOfLifecycleNotificationEventEntity;
    private final EntityInsertionAdapter<LifecycleEventEntity> __insertionAdapterOfLifecycleEventEntity;


    /**
     * Deletion adapters find the row by the entity's primary key, so the key fields must match a
     * stored row for a delete to take effect.
     */
    private final EntityDeletionOrUpdateAdapter<BeaconLostEntity> __deletionAdapterOfBeaconLostEntity;
    private final EntityDeletionOrUpdateAdapter<FenceEnteredEntity> __deletionAdapterOfFenceEnteredEntity;
    /**
     * In this DAO only these two entity types can be updated in place. The other types can only be
     * inserted or deleted.
     */
    private final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> __updateAdapterOfDeviceInfoEntity;
    private final EntityDeletionOrUpdateAdapter<LocationDetailsEntity> __updateAdapterOfLocationDetailsEntity;
    private final EntityDeletionOrUpdateAdapter<LifecycleEventEntity> __deletionAdapterOfLifecycleEventEntity;

    private final EntityDeletionOrUpdateAdapter<FenceExitedEntity> __deletionAdapterOfFenceExitedEntity;
    private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> __deletionAdapterOfLifecycleNotificationEventEntity;
    private final EntityDeletionOrUpdateAdapter<AppStateEntity> __deletionAdapterOfAppStateEntity;

    private final EntityDeletionOrUpdateAdapter<BeaconDetectedEntity> __deletionAdapterOfBeaconDetectedEntity;

    private final EntityDeletionOrUpdateAdapter<AppInfoEntity> __deletionAdapterOfAppInfoEntity;

    private final EntityDeletionOrUpdateAdapter<ZoneInfoEntity> __deletionAdapterOfZoneInfoEntity;
    private final EntityDeletionOrUpdateAdapter<PendingFenceEntity> __deletionAdapterOfPendingFenceEntity;
    private final EntityDeletionOrUpdateAdapter<PendingBeaconEntity> __deletionAdapterOfPendingBeaconEntity;
    private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> __deletionAdapterOfNotificationEventEntity;

    private final EntityDeletionOrUpdateAdapter<LocationDetailsEntity> __deletionAdapterOfLocationDetailsEntity;
    private final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> __deletionAdapterOfDeviceInfoEntity;

}
