package au.com.melmeren.point.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedWithRelationships;
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventWithRelationships;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationWithRelationships;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceWithRelationships;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;
import au.com.melmeren.point.model.NotificationType;
import au.com.melmeren.point.model.TriggerEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.threeten.bp.Instant;

/**
 * Room DAO for the point event tables. Each method runs through CoroutinesRoom.execute, and
 * relationship reads use two cursor passes: collect keys, bulk-load related rows, then map.
 */
public final class PointDao extends AbstractPointDao {
    /**
     * One converter instance of each kind is reused for every row this DAO maps.
     */
    private final UuidConverter uuidConverter = new UuidConverter();
    private final NotificationTypeConverter notificationTypeConverter = new NotificationTypeConverter();
    private final InstantConverter instantConverter = new InstantConverter();
    private final ProximityConverter proximityConverter = new ProximityConverter();
    private final TriggerEventTypeConverter triggerEventTypeConverter = new TriggerEventTypeConverter();
    private final SpatialObjectConverter spatialObjectConverter = new SpatialObjectConverter();
    private final MiscConverter miscConverter = new MiscConverter();
    private final RoomDatabase database;
    private final EntityInsertionAdapter<NotificationEventEntity> notificationEventInsertionAdapter;
    private final EntityInsertionAdapter<LifecycleNotificationEventEntity> lifecycleNotificationInsertionAdapter;
    private final EntityInsertionAdapter<FenceEnteredEntity> fenceEnteredInsertionAdapter;
    private final EntityInsertionAdapter<BeaconDetectedEntity> beaconDetectedInsertionAdapter;
    private final EntityInsertionAdapter<BeaconLostEntity> beaconLostInsertionAdapter;
    private final EntityInsertionAdapter<LifecycleEventEntity> lifecycleEventInsertionAdapter;
    private final EntityInsertionAdapter<LocationDetailsEntity> locationDetailsInsertionAdapter;
    private final EntityInsertionAdapter<FenceExitedEntity> fenceExitedInsertionAdapter;
    private final EntityInsertionAdapter<PendingFenceEntity> pendingFenceInsertionAdapter;
    private final EntityInsertionAdapter<AppInfoEntity> appInfoInsertionAdapter;
    private final EntityInsertionAdapter<DeviceInfoEntity> deviceInfoInsertionAdapter;
    private final EntityInsertionAdapter<ZoneInfoEntity> zoneInfoInsertionAdapter;
    private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> notificationEventUpdateAdapter;
    private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> lifecycleNotificationUpdateAdapter;

    @Override
    public Object getPendingFences(Continuation<? super List<PendingFenceWithRelationships>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_fence", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // The true flag runs the callable as a transaction. The cancellation signal lets a
        // cancelled coroutine abort the running query.
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<PendingFenceWithRelationships>>() {
            @Override
            public List<PendingFenceWithRelationships> call() throws Exception {
                // Reading the main rows and their related rows inside one transaction keeps them
                // consistent with each other.
                PointDao.this.database.beginTransaction();
                List<PendingFenceWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.database, query, true, null);
                    try {
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        // The first pass only collects keys. LongSparseArray keeps one entry per
                        // key, so repeated eventIds are loaded once.
                        LongSparseArray zones = new LongSparseArray<>();
                        LongSparseArray fenceEnteredEvents = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            // The null value marks the key. A key that gets no value leaves
                            // zoneInfo null for that row below.
                            zones.put(cursor.getLong(eventIdIndex), null);
                            long eventId = cursor.getLong(eventIdIndex);
                            // A list is created only for an unseen eventId, so rows sharing an
                            // eventId share one list.
                            if ((ArrayList) fenceEnteredEvents.get(eventId) == null) {
                                fenceEnteredEvents.put(eventId, new ArrayList<>());
                            }
                        }
                        // Rewinds the cursor to before the first row. The second pass's moveToNext
                        // then starts again at row 0.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadZones(zones);
                        PointDao.this.loadFenceEnteredEvents(fenceEnteredEvents);
                        // Each cursor row yields exactly one result, so the row count is the final
                        // size.
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            PendingFenceEntity pendingFence;
                            // A row with every column null maps to a null entity, but it still
                            // gets a result entry with its relationships.
                            if (cursor.isNull(triggerChainIdIndex) && cursor.isNull(spatialObjectIndex)
                                    && cursor.isNull(eventIdIndex)) {
                                pendingFence = null;
                            } else {
                                String triggerChainIdValue = cursor.isNull(triggerChainIdIndex) ? null
                                        : cursor.getString(triggerChainIdIndex);
                                UUID triggerChainId = PointDao.this.uuidConverter.toUuid(triggerChainIdValue);
                                String spatialObjectValue = cursor.isNull(spatialObjectIndex) ? null
                                        : cursor.getString(spatialObjectIndex);
                                ISpatialObject spatialObject = PointDao.this.spatialObjectConverter.toSpatialObject(spatialObjectValue);
                                long eventId = cursor.getLong(eventIdIndex);
                                pendingFence = new PendingFenceEntity(triggerChainId, spatialObject, eventId);
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zones.get(cursor.getLong(eventIdIndex));
                            // An eventId with no loaded events gets an empty list, never null.
                            ArrayList events = (ArrayList) fenceEnteredEvents.get(cursor.getLong(eventIdIndex));
                            if (events == null) {
                                events = new ArrayList<>();
                            }
                            list.add(new PendingFenceWithRelationships(pendingFence, zoneInfo, events));
                        }
                        // This is reached only after every row is mapped. An exception skips it,
                        // and endTransaction then ends the transaction without marking it
                        // successful.
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        // The cursor is closed and the query returned to Room's pool on every
                        // path. The query must not be used after release.
                        cursor.close();
                        query.release();
                    }
                } finally {
                    // This sits in the outer finally, so the transaction ends even if opening or
                    // reading the cursor throws.
                    PointDao.this.database.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Appends to each list in array the beacon-detected rows whose correspondingNotificationId
     * equals that list's key. An empty array returns before any query is built.
     */
    private void loadBeaconsDetected(LongSparseArray<ArrayList<BeaconDetectedWithRelationships>> array) {
        if (array.isEmpty()) {
            return;
        }
        int size = array.size();
        int index = 0;
        // SQLite limits the number of bound variables, so large key sets are loaded in batches of 999
        if (size > 999) {
            LongSparseArray<ArrayList<BeaconDetectedWithRelationships>> batch = new LongSparseArray<>(999);
            int total = array.size();
            int position = 0;
            // Keys are copied in key order into batches of at most 999 that share the caller's
            // list objects, so every batch fills the caller's lists. For example, 2500 keys give
            // batches of 999, 999 and 502.
            outer: while (true) {
                int batchSize = 0;
                while (position < total) {
                    batch.put(array.keyAt(position), array.valueAt(position));
                    position++;
                    if (++batchSize == 999) {
                        loadBeaconsDetected(batch);
                        // Each full batch has already been queried, so the next one starts from a
                        // fresh array instead of growing the old one.
                        batch = new LongSparseArray<>(999);
                        continue outer;
                    }
                }
                // This sends the leftover keys. When the total is an exact multiple of 999 (for
                // example 1998), batchSize is 0 and no empty query is sent.
                if (batchSize > 0) {
                    loadBeaconsDetected(batch);
                }
                // This return keeps the single-query path below from running on the whole
                // oversized key set.
                return;
            }
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`eventTime`,`localEventTime`,`triggerId` FROM `event_beacon_detected` WHERE `correspondingNotificationId` IN (");
        int keyCount = array.size();
        // Adds one "?" per key. For example, 3 keys give "IN (?,?,?)".
        StringUtil.appendPlaceholders(builder, keyCount);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), keyCount + 0);
        // SQLite bind arguments are 1-based.
        int argIndex = 1;
        for (; index < array.size(); index++) {
            query.bindLong(argIndex, array.keyAt(index));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, true, null);
        try {
            int keyIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
            // If the result has no key column, no row can be matched to a list, so the lists are
            // left unchanged. The finally block still closes the cursor.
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
            // The first pass collects the distinct triggerIds, so locations and app states are
            // loaded once per id before rows are mapped.
            LongSparseArray<ArrayList<LocationDetailsEntity>> locations = new LongSparseArray<>();
            LongSparseArray<AppStateEntity> appStates = new LongSparseArray<>();
            while (cursor.moveToNext()) {
                long triggerId = cursor.getLong(triggerIdIndex);
                if ((ArrayList<LocationDetailsEntity>) locations.get(triggerId) == null) {
                    locations.put(triggerId, new ArrayList<>());
                }
                appStates.put(cursor.getLong(triggerIdIndex), null);
            }
            // This is reset to null after every row, so a row whose columns are all null yields a
            // null entity rather than the previous row's entity.
            BeaconDetectedEntity beaconDetected = null;
            cursor.moveToPosition(-1);
            loadLocations(locations);
            loadAppStates(appStates);
            while (cursor.moveToNext()) {
                // Rows whose key is absent from array, or maps to a null list, are skipped.
                ArrayList<BeaconDetectedWithRelationships> list = array.get(cursor.getLong(keyIndex));
                if (list != null) {
                    if (!cursor.isNull(notificationIdIndex) || !cursor.isNull(beaconIdIndex)
                            || !cursor.isNull(beaconNameIndex) || !cursor.isNull(proximityIndex)
                            || !cursor.isNull(eventTimeIndex) || !cursor.isNull(localEventTimeIndex)
                            || !cursor.isNull(triggerIdIndex)) {
                        long notificationId = cursor.getLong(notificationIdIndex);
                        String beaconIdValue = cursor.isNull(beaconIdIndex) ? null : cursor.getString(beaconIdIndex);
                        UUID beaconId = uuidConverter.toUuid(beaconIdValue);
                        String beaconName = cursor.isNull(beaconNameIndex) ? null : cursor.getString(beaconNameIndex);
                        String proximityValue = cursor.isNull(proximityIndex) ? null : cursor.getString(proximityIndex);
                        Proximity proximity = proximityConverter.toProximity(proximityValue);
                        Long eventTimeValue = cursor.isNull(eventTimeIndex) ? null
                                : Long.valueOf(cursor.getLong(eventTimeIndex));
                        Instant eventTime = instantConverter.toInstant(eventTimeValue);
                        String localEventTime = cursor.isNull(localEventTimeIndex) ? null : cursor.getString(localEventTimeIndex);
                        long triggerId = cursor.getLong(triggerIdIndex);
                        beaconDetected = new BeaconDetectedEntity(notificationId, beaconId, beaconName, proximity, eventTime, localEventTime, triggerId);
                    }
                    // A triggerId with no loaded locations gets an empty list, so the relationship
                    // list is never null.
                    ArrayList<LocationDetailsEntity> locationList = locations.get(cursor.getLong(triggerIdIndex));
                    if (locationList == null) {
                        locationList = new ArrayList<>();
                    }
                    AppStateEntity appState = appStates.get(cursor.getLong(triggerIdIndex));
                    list.add(new BeaconDetectedWithRelationships(beaconDetected, locationList, appState));
                    beaconDetected = null;
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts one lifecycle notification and returns the row id reported by the insertion adapter.
     */
    @Override
    public Object insertLifecycleNotification(LifecycleNotificationEventEntity entity, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    // The id is returned only after the transaction is marked successful. An
                    // exception rolls the insert back through endTransaction.
                    long insertAndReturnId = PointDao.this.lifecycleNotificationInsertionAdapter.insertAndReturnId(entity);
                    PointDao.this.database.setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Updates the stored row matching the entity's primary key. If no row matches, nothing
     * changes.
     */
    @Override
    public Object updateTriggerRecord(NotificationEventEntity entity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.notificationEventUpdateAdapter.handle(entity);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Returns lifecycle events strictly earlier than instant, each with the app state for its
     * triggerId. An event at exactly instant is excluded.
     */
    @Override
    public Object getLifecycleEventsBefore(Instant instant, Continuation<? super List<LifecycleEventWithRelationships>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_lifecycle WHERE eventTime < ?", 1);
        Long timestamp = instantConverter.fromInstant(instant);
        // A null instant binds SQL NULL. Comparing eventTime with NULL matches no row, so the
        // result is an empty list.
        if (timestamp == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, timestamp);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<LifecycleEventWithRelationships>>() {
            @Override
            public List<LifecycleEventWithRelationships> call() throws Exception {
                PointDao.this.database.beginTransaction();
                List<LifecycleEventWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.database, query, true, null);
                    try {
                        int eventTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventType");
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor,
                                "correspondingNotificationId");
                        int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
                        int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
                        int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
                        // Keyed by triggerId, so rows sharing a trigger load their app state once.
                        LongSparseArray appStates = new LongSparseArray<>();
                        while (cursor.moveToNext()) {
                            appStates.put(cursor.getLong(triggerIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        PointDao.this.loadAppStates(appStates);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            LifecycleEventEntity lifecycleEvent;
                            // Only a row whose five columns are all null maps to a null entity.
                            if (cursor.isNull(eventTypeIndex) && cursor.isNull(notificationIdIndex)
                                    && cursor.isNull(eventTimeIndex) && cursor.isNull(localEventTimeIndex)
                                    && cursor.isNull(triggerIdIndex)) {
                                lifecycleEvent = null;
                            } else {
                                String eventTypeValue = cursor.isNull(eventTypeIndex) ? null
                                        : cursor.getString(eventTypeIndex);
                                TriggerEvent.Type type = PointDao.this.triggerEventTypeConverter.toType(eventTypeValue);
                                long notificationId = cursor.getLong(notificationIdIndex);
                                Long eventTimeValue = cursor.isNull(eventTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(eventTimeIndex));
                                Instant eventTime = PointDao.this.instantConverter.toInstant(eventTimeValue);
                                String localEventTime = cursor.isNull(localEventTimeIndex) ? null
                                        : cursor.getString(localEventTimeIndex);
                                long triggerId = cursor.getLong(triggerIdIndex);
                                lifecycleEvent = new LifecycleEventEntity(type, notificationId, eventTime, localEventTime, triggerId);
                            }
                            AppStateEntity appState = (AppStateEntity) appStates.get(cursor.getLong(triggerIdIndex));
                            list.add(new LifecycleEventWithRelationships(lifecycleEvent, appState));
                        }
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Returns every lifecycle notification row with its app info, device info and lifecycle event,
     * all looked up by notificationId.
     */
    @Override
    public Object getLifecycleNotificationEvents(Continuation<? super List<LifecycleNotificationWithRelationships>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<LifecycleNotificationWithRelationships>>() {
            @Override
            public List<LifecycleNotificationWithRelationships> call() throws Exception {
                PointDao.this.database.beginTransaction();
                List<LifecycleNotificationWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.database, query, true, null);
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
                        LongSparseArray lifecycleEvents = new LongSparseArray<>();
                        // The same notificationId key drives all three relationship loads.
                        while (cursor.moveToNext()) {
                            appInfos.put(cursor.getLong(notificationIdIndex), null);
                            deviceInfos.put(cursor.getLong(notificationIdIndex), null);
                            lifecycleEvents.put(cursor.getLong(notificationIdIndex), null);
                        }
                        cursor.moveToPosition(-1);
                        PointDao.this.loadAppInfos(appInfos);
                        PointDao.this.loadDeviceInfos(deviceInfos);
                        PointDao.this.loadLifecycleEvents(lifecycleEvents);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            LifecycleNotificationEventEntity notification;
                            if (cursor.isNull(notificationIdIndex) && cursor.isNull(notificationTypeIndex)
                                    && cursor.isNull(installRefIndex) && cursor.isNull(projectIdIndex)
                                    && cursor.isNull(retryCountIndex) && cursor.isNull(submissionTimeIndex)
                                    && cursor.isNull(lifecycleIdIndex)) {
                                notification = null;
                            } else {
                                String notificationTypeValue = cursor.isNull(notificationTypeIndex) ? null
                                        : cursor.getString(notificationTypeIndex);
                                NotificationType type = PointDao.this.notificationTypeConverter.toNotificationType(notificationTypeValue);
                                String installRefValue = cursor.isNull(installRefIndex) ? null
                                        : cursor.getString(installRefIndex);
                                UUID installRef = PointDao.this.uuidConverter.toUuid(installRefValue);
                                String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                        : cursor.getString(projectIdIndex);
                                UUID projectId = PointDao.this.uuidConverter.toUuid(projectIdValue);
                                int retryCount = cursor.getInt(retryCountIndex);
                                Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(submissionTimeIndex));
                                Instant submissionTime = PointDao.this.instantConverter.toInstant(submissionTimeValue);
                                String lifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null
                                        : cursor.getString(lifecycleIdIndex);
                                UUID lifecycleId = PointDao.this.uuidConverter.toUuid(lifecycleIdValue);
                                notification = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionTime, lifecycleId);
                                // notificationId is not a constructor argument, so it is set
                                // afterwards from the same column.
                                notification.setNotificationId(cursor.getLong(notificationIdIndex));
                            }
                            // Any of these three lookups is null when nothing was loaded for that
                            // notificationId.
                            AppInfoEntity appInfo = (AppInfoEntity) appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceInfos.get(cursor.getLong(notificationIdIndex));
                            LifecycleEventWithRelationships lifecycleEvent = (LifecycleEventWithRelationships) lifecycleEvents.get(cursor.getLong(notificationIdIndex));
                            list.add(new LifecycleNotificationWithRelationships(notification, appInfo, deviceInfo, lifecycleEvent));
                        }
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Inserts one fence-entered row and returns the row id reported by the insertion adapter.
     */
    @Override
    public Object insertFence(FenceEnteredEntity entity, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    long insertAndReturnId = PointDao.this.fenceEnteredInsertionAdapter.insertAndReturnId(entity);
                    PointDao.this.database.setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts one lifecycle event and returns the row id reported by the insertion adapter.
     */
    @Override
    public Object insertLifecycleEvent(LifecycleEventEntity entity, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    long insertAndReturnId = PointDao.this.lifecycleEventInsertionAdapter.insertAndReturnId(entity);
                    PointDao.this.database.setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Updates the stored lifecycle notification matching the entity's primary key. If no row
     * matches, nothing changes.
     */
    @Override
    public Object updateLifecycleNotification(LifecycleNotificationEventEntity entity, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.lifecycleNotificationUpdateAdapter.handle(entity);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }
}
