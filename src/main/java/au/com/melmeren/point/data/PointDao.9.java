package au.com.melmeren.point.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.EventBeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.EventExitedFenceEntity;
import au.com.melmeren.point.data.dbmodel.EventExitedFenceWithRelationships;
import au.com.melmeren.point.data.dbmodel.EventInstallEntity;
import au.com.melmeren.point.data.dbmodel.EventLifecycleEntity;
import au.com.melmeren.point.data.dbmodel.FenceEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventWithRelationships;
import au.com.melmeren.point.data.dbmodel.LocationEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconWithRelationships;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;
import au.com.melmeren.point.model.NotificationType;
import au.com.melmeren.point.net.engine.AppRunState;
import au.com.melmeren.point.net.engine.LocationPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import kotlin.coroutines.Continuation;

import org.threeten.bp.Instant;

/**
 * Low level abstraction for persisted data in DB
 */
public final class PointDao extends BasePointDao {

    /**
     * These converters map stored column values to model types and back. Each is created once per
     * DAO and shared by every query in this class.
     */
    private final UuidConverter uuidConverter = new UuidConverter();

    private final NotificationTypeConverter notificationTypeConverter = new NotificationTypeConverter();

    private final InstantConverter instantConverter = new InstantConverter();

    private final ProximityConverter proximityConverter = new ProximityConverter();

    private final SpatialObjectJsonMapper spatialObjectConverter = new SpatialObjectJsonMapper();

    private final LocationPermissionAdapter deviceConverter = new LocationPermissionAdapter();

    private final ViewStateConverter viewStateConverter = new ViewStateConverter();

    private final RoomDatabase database;
    private final EntityInsertionAdapter<EventInstallEntity> eventInstallInsertionAdapter;
    private final EntityInsertionAdapter<FenceEntity> fenceInsertionAdapter;
    private final EntityInsertionAdapter<EventBeaconLostEntity> eventBeaconLostInsertionAdapter;
    private final EntityInsertionAdapter<EventLifecycleEntity> eventLifecycleInsertionAdapter;
    private final EntityInsertionAdapter<LocationEntity> locationInsertionAdapter;
    private final EntityInsertionAdapter<EventExitedFenceEntity> eventExitedFenceInsertionAdapter;
    private final EntityInsertionAdapter<PendingFenceEntity> pendingFenceInsertionAdapter;
    private final EntityInsertionAdapter<AppStateEntity> appStateInsertionAdapter;
    private final EntityInsertionAdapter<ZoneInfoEntity> zoneInfoInsertionAdapter;

    /**
     * Returns each fence-exit event older than the given instant, with its locations and app
     * state, read together in one transaction so the relations match the events. A null instant
     * binds NULL, and "eventTime < NULL" matches no rows, so the list comes back empty.
     */
    @Override
    public List<EventExitedFenceWithRelationships> getEventExitedFencesBefore(Instant instant) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_fence_exited WHERE eventTime < ?", 1);
        Long eventTimeValue = instantConverter.fromInstant(instant);
        if (eventTimeValue == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, eventTimeValue);
        }
        // This is a blocking read, so it must not run inside a suspending Room transaction on the
        // same thread.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<EventExitedFenceWithRelationships> list;
        try {
            Cursor cursor = DBUtil.query(database, query, true, null);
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
                // Each trigger is pre-seeded with an empty list, so an event without locations
                // gets an empty list rather than null.
                LongSparseArray<ArrayList<LocationEntity>> locationsByTrigger = new LongSparseArray<>();
                LongSparseArray<AppStateEntity> appStatesByTrigger = new LongSparseArray<>();
                while (cursor.moveToNext()) {
                    long triggerKey = cursor.getLong(triggerIdIndex);
                    if (locationsByTrigger.get(triggerKey) == null) {
                        locationsByTrigger.put(triggerKey, new ArrayList<>());
                    }
                    // Every row is re-keyed here, so a trigger id that appears on several exit
                    // events keeps one null slot. That slot stays null when no app_state row
                    // matches the trigger.
                    appStatesByTrigger.put(cursor.getLong(triggerIdIndex), null);
                }
                String fenceIdValue = null;
                // The first pass only collects trigger keys. Rewinding to before the first row
                // lets the second pass start again at row 0.
                cursor.moveToPosition(-1);
                // Related rows are loaded in bulk, one query per relation, before the events are
                // built, rather than one query per event row.
                fetchLocations(locationsByTrigger);
                fetchAppStates(appStatesByTrigger);
                list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    EventExitedFenceEntity exitedFence;
                    // Room maps the embedded event as null only when every one of its columns is
                    // NULL. The row is still added with its locations and app state.
                    if (cursor.isNull(notificationIdIndex) && (cursor.isNull(fenceIdIndex)
                            && cursor.isNull(fenceNameIndex) && cursor.isNull(distanceIndex)
                            && cursor.isNull(distanceRequiredIndex) && cursor.isNull(dwellTimeIndex)
                            && cursor.isNull(eventTimeIndex) && cursor.isNull(localEventTimeIndex)
                            && cursor.isNull(triggerIdIndex))) {
                        exitedFence = null;
                    } else {
                        long notificationId = cursor.getLong(notificationIdIndex);
                        if (!cursor.isNull(fenceIdIndex)) {
                            fenceIdValue = cursor.getString(fenceIdIndex);
                        }
                        UUID fenceId = uuidConverter.toUuid(fenceIdValue);
                        String fenceName = cursor.isNull(fenceNameIndex) ? null : cursor.getString(fenceNameIndex);
                        double distance = cursor.getDouble(distanceIndex);
                        double distanceRequired = cursor.getDouble(distanceRequiredIndex);
                        long dwellTime = cursor.getLong(dwellTimeIndex);
                        Long eventTime = cursor.isNull(eventTimeIndex) ? null
                                : Long.valueOf(cursor.getLong(eventTimeIndex));
                        Instant eventInstant = instantConverter.toInstant(eventTime);
                        String localEventTime = cursor.isNull(localEventTimeIndex) ? null : cursor.getString(localEventTimeIndex);
                        long triggerId = cursor.getLong(triggerIdIndex);
                        exitedFence = new EventExitedFenceEntity(notificationId, fenceId, fenceName, distance, distanceRequired, dwellTime, eventInstant, localEventTime, triggerId);
                    }
                    ArrayList<LocationEntity> locations = locationsByTrigger.get(cursor.getLong(triggerIdIndex));
                    if (locations == null) {
                        locations = new ArrayList<>();
                    }
                    AppStateEntity appState = appStatesByTrigger.get(cursor.getLong(triggerIdIndex));
                    list.add(new EventExitedFenceWithRelationships(exitedFence, locations, appState));
                    // Reset after each row so that a row whose fenceId column is NULL gets a null
                    // UUID rather than the previous row's fence id.
                    fenceIdValue = null;
                }
                // Without this, endTransaction rolls the transaction back instead of committing.
                database.setTransactionSuccessful();
            } finally {
                cursor.close();
                // Returns the query object to Room's shared pool; it must not be used after this.
                query.release();
            }
        } finally {
            database.endTransaction();
        }
        return list;
    }

    /**
     * Suspends until the lifecycle notification with the given id is loaded with its app info,
     * device info and notification event. It yields null when no row matches. A null id binds
     * NULL, and "= NULL" never matches, so it also yields null.
     */
    @Override
    public Object findLifecycleNotificationEvent(UUID lifecycleId, Continuation<? super LifecycleNotificationEventWithRelationships> continuation) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE lifecycleId = ?",
                1);
        String lifecycleIdValue = uuidConverter.fromUuid(lifecycleId);
        if (lifecycleIdValue == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, lifecycleIdValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // Passing true runs the callable inside a transaction. The cancellation signal lets the
        // query be cancelled when the calling coroutine is cancelled.
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<LifecycleNotificationEventWithRelationships>() {
            @Override
            public LifecycleNotificationEventWithRelationships call() throws Exception {
                PointDao.this.database.beginTransaction();
                LifecycleNotificationEventWithRelationships result;
                try {
                    RoomDatabase db = PointDao.this.database;
                    RoomSQLiteQuery query = statement;
                    String absentValue = null;
                    LifecycleNotificationEventEntity notificationEvent = null;
                    result = null;
                    Cursor cursor = DBUtil.query(db, query, true, null);
                    try {
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
                        LongSparseArray appInfos = new LongSparseArray<>();
                        LongSparseArray deviceInfos = new LongSparseArray<>();
                        LongSparseArray notificationEvents = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            // All three relations are keyed by notificationId and start as null
                            // placeholders. Any that the fetch calls leave unfilled reach the
                            // result as null.
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            notificationEvents.put(cursor.getLong(notificationIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        PointDao.this.fetchAppInfos(appInfos);
                        PointDao.this.fetchDeviceInfos(deviceInfos);
                        PointDao.this.fetchNotificationEvents(notificationEvents);
                        // Only the first matching row is used. The relations are still fetched for
                        // every row the cursor returned.
                        if (cursor.moveToFirst()) {
                            // The entity is built if any column is non-null. If all are NULL it
                            // stays null, but a wrapper with the relations is still returned.
                            if (!cursor.isNull(notificationIdIndex) || !cursor.isNull(notificationTypeIndex)
                                    || !cursor.isNull(installRefIndex) || !cursor.isNull(projectIdIndex)
                                    || !cursor.isNull(retryCountIndex) || !cursor.isNull(submissionTimeIndex)
                                    || !cursor.isNull(lifecycleIdIndex)) {
                                String typeValue = cursor.isNull(notificationTypeIndex) ? null
                                        : cursor.getString(notificationTypeIndex);
                                NotificationType type = PointDao.this.notificationTypeConverter.toNotificationType(typeValue);
                                String installRefValue = cursor.isNull(installRefIndex) ? null
                                        : cursor.getString(installRefIndex);
                                UUID installRef = PointDao.this.uuidConverter.toUuid(installRefValue);
                                String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                        : cursor.getString(projectIdIndex);
                                UUID projectId = PointDao.this.uuidConverter.toUuid(projectIdValue);
                                int retryCount = cursor.getInt(retryCountIndex);
                                Long submissionTime = cursor.isNull(submissionTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(submissionTimeIndex));
                                Instant submissionInstant = PointDao.this.instantConverter.toInstant(submissionTime);
                                String storedLifecycleId = !cursor.isNull(lifecycleIdIndex) ? cursor.getString(lifecycleIdIndex)
                                        : absentValue;
                                UUID lifecycleUuid = PointDao.this.uuidConverter.toUuid(storedLifecycleId);
                                notificationEvent = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionInstant, lifecycleUuid);
                                // The id is set after construction because the constructor does
                                // not take it.
                                notificationEvent.setNotificationId(cursor.getLong(notificationIdIndex));
                            }
                            AppInfoEntity appInfo = (AppInfoEntity) appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceInfos.get(cursor.getLong(notificationIdIndex));
                            NotificationEventEntity eventEntity = (NotificationEventEntity) notificationEvents.get(cursor.getLong(notificationIdIndex));
                            result = new LifecycleNotificationEventWithRelationships(notificationEvent, appInfo, deviceInfo, eventEntity);
                        }
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Fills the given array, keyed by trigger id, with the app_state row for each key. An empty
     * array returns at once without a query.
     */
    private void fetchAppStates(LongSparseArray<AppStateEntity> array) {
        if (array.isEmpty()) {
            return;
        }
        // Large key sets are queried in batches of 999 keys
        if (array.size() > 999) {
            LongSparseArray<AppStateEntity> batch = new LongSparseArray<>(999);
            int size = array.size();
            int index = 0;
            batches: while (true) {
                int batchCount = 0;
                while (index < size) {
                    batch.put(array.keyAt(index), null);
                    index++;
                    if (++batchCount == 999) {
                        // A batch of at most 999 keys recurses into the single-query path below.
                        // putAll then copies the filled values back into the caller's array under
                        // the same keys.
                        fetchAppStates(batch);
                        array.putAll(batch);
                        batch = new LongSparseArray<>(999);
                        continue batches;
                    }
                }
                // This handles the trailing partial batch. When the size is an exact multiple of
                // 999 the count is 0 here and no empty query runs.
                if (batchCount > 0) {
                    fetchAppStates(batch);
                    array.putAll(batch);
                }
                return;
            }
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `appStateId`,`correspondingTriggerId`,`locationPermission`,`batteryLevel`,`lastRuleUpdate`,`viewState`,`foregroundServiceEnabled` FROM `app_state` WHERE `correspondingTriggerId` IN (");
        int size = array.size();
        StringUtil.appendPlaceholders(builder, size);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size + 0);
        int argIndex = 1;
        for (int i = 0; i < array.size(); i++) {
            query.bindLong(argIndex, array.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndex(cursor, "correspondingTriggerId");
            // If the result has no trigger id column, nothing can be matched, so every requested
            // key keeps its null value.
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
                // Only keys the caller asked for are filled. If several app_state rows share a
                // trigger id, the last row read wins.
                if (array.containsKey(key)) {
                    long triggerId = cursor.getLong(triggerIdIndex);
                    String permissionValue = cursor.isNull(locationPermissionIndex) ? null : cursor.getString(locationPermissionIndex);
                    LocationPermission locationPermission = deviceConverter.toLocationPermission(permissionValue);
                    int batteryLevel = cursor.getInt(batteryLevelIndex);
                    Long lastRuleUpdate = cursor.isNull(lastRuleUpdateIndex) ? null
                            : Long.valueOf(cursor.getLong(lastRuleUpdateIndex));
                    Instant lastRuleUpdateInstant = instantConverter.toInstant(lastRuleUpdate);
                    String viewStateValue = cursor.isNull(viewStateIndex) ? null : cursor.getString(viewStateIndex);
                    AppRunState viewState = viewStateConverter.toAppRunState(viewStateValue);
                    // SQLite stores booleans as integers, so any non-zero value reads as true.
                    boolean foregroundServiceEnabled = cursor.getInt(foregroundServiceIndex) != 0;
                    AppStateEntity appState = new AppStateEntity(triggerId, locationPermission, batteryLevel,
                            lastRuleUpdateInstant, viewState, foregroundServiceEnabled);
                    appState.setAppStateId(cursor.getLong(appStateIdIndex));
                    array.put(key, appState);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Suspends until the pending beacon with the given trigger chain id is loaded with its zone
     * info and beacon detection. It yields null when no row matches, including a null id, which
     * binds NULL.
     */
    @Override
    public Object findPendingBeaconByChainId(String triggerChainId, Continuation<? super PendingBeaconWithRelationships> continuation) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM pending_beacon WHERE triggerChainId = ?", 1);
        if (triggerChainId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, triggerChainId);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<PendingBeaconWithRelationships>() {
            @Override
            public PendingBeaconWithRelationships call() throws Exception {
                PointDao.this.database.beginTransaction();
                PendingBeaconWithRelationships result;
                try {
                    RoomDatabase db = PointDao.this.database;
                    RoomSQLiteQuery query = statement;
                    String absentValue = null;
                    PendingBeaconEntity pendingBeacon = null;
                    result = null;
                    Cursor cursor = DBUtil.query(db, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        LongSparseArray zoneInfos = new LongSparseArray<>();
                        LongSparseArray beaconDetections = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            // Zone info and beacon detection are both keyed by eventId, so one key
                            // pass seeds both lookups.
                            zoneInfos.put(cursor.getLong(eventIdIndex), null);
                            beaconDetections.put(cursor.getLong(eventIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        PointDao.this.fetchZoneInfos(zoneInfos);
                        PointDao.this.fetchBeaconDetectedEvents(beaconDetections);
                        if (cursor.moveToFirst()) {
                            // The pending beacon stays null when all three columns are NULL. The
                            // result still wraps whatever relations were found.
                            if (!cursor.isNull(triggerChainIdIndex) || !cursor.isNull(spatialObjectIndex)
                                    || !cursor.isNull(eventIdIndex)) {
                                String chainIdValue = cursor.isNull(triggerChainIdIndex) ? null
                                        : cursor.getString(triggerChainIdIndex);
                                UUID chainId = PointDao.this.uuidConverter.toUuid(chainIdValue);
                                String spatialObjectValue = !cursor.isNull(spatialObjectIndex) ? cursor.getString(spatialObjectIndex)
                                        : absentValue;
                                ISpatialObject spatialObject = PointDao.this.spatialObjectConverter.toSpatialObject(spatialObjectValue);
                                long eventId = cursor.getLong(eventIdIndex);
                                pendingBeacon = new PendingBeaconEntity(chainId, spatialObject, eventId);
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfos.get(cursor.getLong(eventIdIndex));
                            BeaconDetectedEntity beaconDetected = (BeaconDetectedEntity) beaconDetections.get(cursor.getLong(eventIdIndex));
                            result = new PendingBeaconWithRelationships(pendingBeacon, zoneInfo, beaconDetected);
                        }
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }
}
