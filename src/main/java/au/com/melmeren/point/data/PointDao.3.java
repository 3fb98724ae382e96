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
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.DeviceStateEntity;
import au.com.melmeren.point.data.dbmodel.ExecutionEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.NotificationWithRelationships;
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconWithRelationships;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.TriggerEntity;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;
import au.com.melmeren.point.model.NotificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.threeten.bp.Instant;

/**
 * Room access layer for queued notification events and pending beacons. Every write runs inside
 * its own transaction on the coroutine dispatcher. Every read that loads relations walks its
 * cursor twice: once to collect keys, then, after the relation queries, once to build results.
 */
public final class PointDao extends BasePointDao {
    /**
     * Column values are stored as strings and longs. These converters turn them back into UUIDs,
     * enum values, Instants and maps, and each result-building step below relies on them.
     */
    private final UuidConverter uuidConverter = new UuidConverter();
    private final NotificationTypeConverter notificationTypeConverter = new NotificationTypeConverter();
    private final InstantConverter instantConverter = new InstantConverter();
    private final SpatialObjectJsonMapper spatialObjectMapper = new SpatialObjectJsonMapper();
    private final MetaDataMapper metaDataMapper = new MetaDataMapper();
    private final DeviceConverter deviceConverter = new DeviceConverter();
    private final RoomDatabase database;
    private final EntityInsertionAdapter<NotificationEventEntity> notificationEventInsertionAdapter;
    private final EntityInsertionAdapter<LifecycleNotificationEventEntity> lifecycleEventInsertionAdapter;
    private final EntityInsertionAdapter<FenceEnteredEntity> fenceEnteredInsertionAdapter;
    private final EntityInsertionAdapter<TriggerEntity> triggerInsertionAdapter;
    private final EntityInsertionAdapter<BeaconLostEntity> beaconLostInsertionAdapter;
    private final EntityInsertionAdapter<ExecutionEntity> executionInsertionAdapter;
    private final EntityInsertionAdapter<PendingFenceEntity> pendingFenceInsertionAdapter;
    private final EntityInsertionAdapter<PendingBeaconEntity> pendingBeaconInsertionAdapter;
    private final EntityInsertionAdapter<DeviceInfoEntity> deviceInfoInsertionAdapter;
    private final EntityInsertionAdapter<AppInfoEntity> appInfoInsertionAdapter;
    private final EntityInsertionAdapter<ZoneInfoEntity> zoneInfoInsertionAdapter;
    private final EntityDeletionOrUpdateAdapter<FenceEnteredEntity> fenceEnteredDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<FenceExitedEntity> fenceExitedDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<BeaconLostEntity> beaconLostDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<LocationDetailsEntity> locationDeletionAdapter;

    // Fills each trigger id's list with its locations; large key sets are queried in chunks of 999
    // to stay below SQLite's bind parameter limit.
    private void fetchLocationsByTrigger(LongSparseArray<ArrayList<LocationDetailsEntity>> array) {
        if (array.isEmpty()) {
            return;
        }
        // With more than 999 keys the method calls itself once per chunk. For example, 2500 keys
        // give chunks of 999, 999 and 502. Each chunk has at most 999 keys, so the recursive call
        // never chunks again.
        if (array.size() > 999) {
            LongSparseArray<ArrayList<LocationDetailsEntity>> chunk = new LongSparseArray<>(999);
            int size = array.size();
            int index = 0;
            chunks: while (true) {
                int count = 0;
                while (index < size) {
                    // The chunk holds the caller's own list objects, not copies. Locations the
                    // recursive call adds to a chunk list therefore land in the caller's array,
                    // and nothing needs to be copied back.
                    chunk.put(array.keyAt(index), array.valueAt(index));
                    index++;
                    // count starts again at zero for every chunk, while index moves on across
                    // chunks, so every key is put into exactly one chunk.
                    if (++count == 999) {
                        fetchLocationsByTrigger(chunk);
                        chunk = new LongSparseArray<>(999);
                        continue chunks;
                    }
                }
                // If the key count is an exact multiple of 999, the last pass collects nothing.
                // For example, 1998 keys give two full chunks and then count 0, and this check
                // skips a call with an empty chunk.
                if (count > 0) {
                    fetchLocationsByTrigger(chunk);
                }
                return;
            }
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `locationId`,`correspondingTriggerId`,`longitude`,`latitude`,`horizontalAccuracy`,`time`,`altitude`,`verticalAccuracy`,`bearing`,`speed` FROM `location` WHERE `correspondingTriggerId` IN (");
        int size = array.size();
        StringUtil.appendPlaceholders(builder, size);
        // The bind-argument count must equal the number of placeholders appended above, one per
        // key.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), size + 0);
        // SQLite bind indexes start at 1, not 0.
        int argIndex = 1;
        for (int i = 0; i < array.size(); i++) {
            query.bindLong(argIndex, array.keyAt(i));
            argIndex++;
        }
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int columnIndex = CursorUtil.getColumnIndex(cursor, "correspondingTriggerId");
            // If the trigger-id column is missing, every list stays as the caller passed it, which
            // is empty on the shown call paths.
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
            while (cursor.moveToNext()) {
                // Only rows whose trigger id was requested are kept. A null here means the row
                // belongs to a key outside this array, and the row is skipped.
                ArrayList<LocationDetailsEntity> list = array.get(cursor.getLong(columnIndex));
                if (list != null) {
                    long triggerId = cursor.getLong(columnIndexOrThrow1);
                    double longitude = cursor.getDouble(columnIndexOrThrow2);
                    double latitude = cursor.getDouble(columnIndexOrThrow3);
                    float horizontalAccuracy = cursor.getFloat(columnIndexOrThrow4);
                    // A null time column stays null and is passed to the converter as null,
                    // instead of being read as 0.
                    Long time = cursor.isNull(columnIndexOrThrow5) ? null
                            : Long.valueOf(cursor.getLong(columnIndexOrThrow5));
                    Instant instant = instantConverter.toInstant(time);
                    Double altitude = cursor.isNull(columnIndexOrThrow6) ? null
                            : Double.valueOf(cursor.getDouble(columnIndexOrThrow6));
                    Float verticalAccuracy = cursor.isNull(columnIndexOrThrow7) ? null
                            : Float.valueOf(cursor.getFloat(columnIndexOrThrow7));
                    Float bearing = cursor.isNull(columnIndexOrThrow8) ? null
                            : Float.valueOf(cursor.getFloat(columnIndexOrThrow8));
                    Float speed = cursor.isNull(columnIndexOrThrow9) ? null
                            : Float.valueOf(cursor.getFloat(columnIndexOrThrow9));
                    LocationDetailsEntity location = new LocationDetailsEntity(triggerId, longitude, latitude,
                            horizontalAccuracy, instant, altitude, verticalAccuracy, bearing, speed);
                    // The row id is not a constructor argument, so it is set after construction.
                    // Without this line the entity would keep its default id.
                    location.setLocationId(cursor.getLong(columnIndexOrThrow));
                    list.add(location);
                }
            }
        } finally {
            cursor.close();
        }
    }

    // Puts each notification id's zone info into the array; large key sets are queried in chunks of 999.
    private void fetchZoneInfo(LongSparseArray<ZoneInfoEntity> array) {
        if (array.isEmpty()) {
            return;
        }
        if (array.size() > 999) {
            LongSparseArray<ZoneInfoEntity> chunk = new LongSparseArray<>(999);
            int size = array.size();
            int index = 0;
            chunks: while (true) {
                int count = 0;
                while (index < size) {
                    // Keys are seeded with null values. The recursive call fills the chunk's
                    // values, and putAll copies them back. A chunk filled here is a separate array
                    // from the caller's, so without the copy the results would be lost.
                    chunk.put(array.keyAt(index), null);
                    index++;
                    if (++count == 999) {
                        fetchZoneInfo(chunk);
                        array.putAll(chunk);
                        chunk = new LongSparseArray<>(999);
                        continue chunks;
                    }
                }
                if (count > 0) {
                    fetchZoneInfo(chunk);
                    // The last partial chunk also has to be copied back, or the notifications in
                    // it would keep null zone info.
                    array.putAll(chunk);
                }
                return;
            }
        }
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT `zoneId`,`correspondingNotificationId`,`id`,`name`,`customData` FROM `zone_info` WHERE `correspondingNotificationId` IN (");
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
                long key = cursor.getLong(columnIndex);
                // The check is containsKey and not a null test, because every requested key still
                // holds null at this point. If several zone rows share one notification id, each
                // put replaces the last, so only the final row is kept.
                if (array.containsKey(key)) {
                    long notificationId = cursor.getLong(columnIndexOrThrow1);
                    String id = cursor.isNull(columnIndexOrThrow2) ? null : cursor.getString(columnIndexOrThrow2);
                    UUID uuid = uuidConverter.parseUuid(id);
                    String name = cursor.isNull(columnIndexOrThrow3) ? null : cursor.getString(columnIndexOrThrow3);
                    String customData = cursor.isNull(columnIndexOrThrow4) ? null : cursor.getString(columnIndexOrThrow4);
                    Map<String, String> map = metaDataMapper.parseMetaData(customData);
                    ZoneInfoEntity zoneInfo = new ZoneInfoEntity(notificationId, uuid, name, map);
                    zoneInfo.setZoneId(cursor.getLong(columnIndexOrThrow));
                    // The entry is stored under the lookup key rather than the entity's own id
                    // field. Both come from the same column.
                    array.put(key, zoneInfo);
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public Object insertNotificationEvent(NotificationEventEntity notificationEvent, Continuation<? super Long> continuation) {
        // A failure inside insertAndReturnId skips setTransactionSuccessful, so endTransaction
        // rolls the insert back. The new row id is returned only after a successful commit.
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    long insertAndReturnId = PointDao.this.notificationEventInsertionAdapter.insertAndReturnId(notificationEvent);
                    PointDao.this.database.setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteEvents(List<BeaconLostEntity> events, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    // All deletions in the list share one transaction. A failure on any element
                    // rolls back the whole batch, so no list is ever half deleted.
                    PointDao.this.beaconLostDeletionAdapter.handleMultiple(events);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deletePendingNotifications(List<FenceEnteredEntity> events, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.fenceEnteredDeletionAdapter.handleMultiple(events);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteFences(List<FenceExitedEntity> fences, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.fenceExitedDeletionAdapter.handleMultiple(fences);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteLocations(List<LocationDetailsEntity> locations, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.locationDeletionAdapter.handleMultiple(locations);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getNotificationEvents(Continuation<? super List<NotificationWithRelationships>> continuation) {
        // The query is acquired outside the callable but released in the inner finally, so it is
        // returned to the pool even when reading fails.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity", 0);
        // The signal lets cancelling the calling coroutine abort the running query.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<NotificationWithRelationships>>() {
            @Override
            public List<NotificationWithRelationships> call() throws Exception {
                // The main query and the seven relation queries run in one transaction, so they
                // all see the same rows.
                PointDao.this.database.beginTransaction();
                List<NotificationWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.database, query, true, null);
                    try {
                        int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        int columnIndexOrThrow1 = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        LongSparseArray zoneInfoArray = new LongSparseArray<>();
                        LongSparseArray deviceInfoArray = new LongSparseArray<>();
                        LongSparseArray deviceStateArray = new LongSparseArray<>();
                        LongSparseArray fenceEventArray = new LongSparseArray<>();
                        LongSparseArray triggerEventArray = new LongSparseArray<>();
                        LongSparseArray beaconDetectedArray = new LongSparseArray<>();
                        LongSparseArray beaconEventArray = new LongSparseArray<>();
                        // First pass collects the notification ids for the relation queries.
                        while (cursor.moveToNext()) {
                            // Single-valued relations are seeded with null, and the fetch helpers
                            // replace the null when a row exists. List relations get an empty list
                            // that the helpers append to. The existing-list checks keep a repeated
                            // id from replacing a list already created.
                            zoneInfoArray.put(cursor.getLong(columnIndexOrThrow), null);
                            deviceInfoArray.put(cursor.getLong(columnIndexOrThrow), null);
                            deviceStateArray.put(cursor.getLong(columnIndexOrThrow), null);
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
                        // This rewinds the cursor to before the first row, so the second pass
                        // visits every row again.
                        cursor.moveToPosition(-1);
                        // All relation maps must be filled before the second pass, because that
                        // pass only reads from them.
                        PointDao.this.fetchZoneInfo(zoneInfoArray);
                        PointDao.this.fetchDeviceInfo(deviceInfoArray);
                        PointDao.this.fetchDeviceState(deviceStateArray);
                        PointDao.this.fetchFenceEventLists(fenceEventArray);
                        PointDao.this.fetchTriggerEventLists(triggerEventArray);
                        PointDao.this.fetchBeaconDetectedLists(beaconDetectedArray);
                        PointDao.this.fetchBeaconEventLists(beaconEventArray);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            NotificationEventEntity notification;
                            // A row with every column null still produces an entry, with a null
                            // notification and whatever relations match its id.
                            if (cursor.isNull(columnIndexOrThrow) && cursor.isNull(columnIndexOrThrow1)
                                    && cursor.isNull(columnIndexOrThrow2) && cursor.isNull(columnIndexOrThrow3)
                                    && (cursor.isNull(columnIndexOrThrow4)
                                    && (cursor.isNull(columnIndexOrThrow5) && cursor.isNull(columnIndexOrThrow6)))) {
                                notification = null;
                            } else {
                                String triggerChainId;
                                if (cursor.isNull(columnIndexOrThrow1)) {
                                    triggerChainId = null;
                                } else {
                                    triggerChainId = cursor.getString(columnIndexOrThrow1);
                                }
                                UUID triggerChainUuid = PointDao.this.uuidConverter.parseUuid(triggerChainId);
                                String notificationType = cursor.isNull(columnIndexOrThrow2) ? null
                                        : cursor.getString(columnIndexOrThrow2);
                                NotificationType type = PointDao.this.notificationTypeConverter.parseNotificationType(notificationType);
                                String installRef = cursor.isNull(columnIndexOrThrow3) ? null
                                        : cursor.getString(columnIndexOrThrow3);
                                UUID installRefUuid = PointDao.this.uuidConverter.parseUuid(installRef);
                                String projectId = cursor.isNull(columnIndexOrThrow4) ? null
                                        : cursor.getString(columnIndexOrThrow4);
                                UUID projectUuid = PointDao.this.uuidConverter.parseUuid(projectId);
                                // retryCount is read without a null check, so it is treated as a
                                // non-null column.
                                int retryCount = cursor.getInt(columnIndexOrThrow5);
                                Long submissionTime = cursor.isNull(columnIndexOrThrow6) ? null
                                        : Long.valueOf(cursor.getLong(columnIndexOrThrow6));
                                Instant instant = PointDao.this.instantConverter.toInstant(submissionTime);
                                notification = new NotificationEventEntity(triggerChainUuid, type, installRefUuid, projectUuid, retryCount, instant);
                                // The notification id is not passed to the constructor and is set
                                // separately. Without it the entity would keep its default id.
                                notification.setNotificationId(cursor.getLong(columnIndexOrThrow));
                            }
                            // zoneInfo, deviceInfo and deviceState stay null when no related row
                            // was found.
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfoArray.get(cursor.getLong(columnIndexOrThrow));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceInfoArray.get(cursor.getLong(columnIndexOrThrow));
                            DeviceStateEntity deviceState = (DeviceStateEntity) deviceStateArray.get(cursor.getLong(columnIndexOrThrow));
                            ArrayList fenceEvents = (ArrayList) fenceEventArray.get(cursor.getLong(columnIndexOrThrow));
                            // The list fallbacks mean the wrapper never receives a null list. This
                            // matters for ids that were not seeded in the first pass.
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
                            list.add(new NotificationWithRelationships(notification, zoneInfo, deviceInfo, deviceState,
                                    fenceEvents, triggerEvents, beaconDetectedEvents, beaconEvents));
                        }
                        // This is marked successful before the cursor is closed. The list is
                        // returned only after endTransaction, so any exception skips the return.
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

    @Override
    public Object getPendingBeacons(Continuation<? super List<PendingBeaconWithRelationships>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_beacon", 0);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<PendingBeaconWithRelationships>>() {
            @Override
            public List<PendingBeaconWithRelationships> call() throws Exception {
                PointDao.this.database.beginTransaction();
                List<PendingBeaconWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.database, query, true, null);
                    try {
                        int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int columnIndexOrThrow1 = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        LongSparseArray zoneInfoArray = new LongSparseArray<>();
                        LongSparseArray beaconDetectedArray = new LongSparseArray<>();
                        // First pass collects the event ids for the relation queries.
                        while (cursor.moveToNext()) {
                            // A pending beacon has no id of its own in the columns read here, so
                            // eventId is the key. fetchZoneInfo matches it against
                            // zone_info.correspondingNotificationId.
                            zoneInfoArray.put(cursor.getLong(columnIndexOrThrow2), null);
                            beaconDetectedArray.put(cursor.getLong(columnIndexOrThrow2), null);
                        }
                        cursor.moveToPosition(-1);
                        PointDao.this.fetchZoneInfo(zoneInfoArray);
                        // Beacon-detected entries are single-valued, so each event id maps to at
                        // most one entity, or null when none was found.
                        PointDao.this.fetchBeaconDetected(beaconDetectedArray);
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            PendingBeaconEntity pendingBeacon;
                            // As with notifications, an all-null row yields a null pending beacon,
                            // but a wrapper is still added.
                            if (cursor.isNull(columnIndexOrThrow) && cursor.isNull(columnIndexOrThrow1)
                                    && cursor.isNull(columnIndexOrThrow2)) {
                                pendingBeacon = null;
                            } else {
                                String triggerChainId = cursor.isNull(columnIndexOrThrow) ? null
                                        : cursor.getString(columnIndexOrThrow);
                                UUID uuid = PointDao.this.uuidConverter.parseUuid(triggerChainId);
                                String spatialObject = cursor.isNull(columnIndexOrThrow1) ? null
                                        : cursor.getString(columnIndexOrThrow1);
                                // The spatial object is stored as JSON text and rebuilt through
                                // the mapper. A null column is passed to the mapper as null.
                                ISpatialObject object = PointDao.this.spatialObjectMapper.fromJson(spatialObject);
                                // eventId is read without a null check. The same value keys the
                                // relation lookups below.
                                long eventId = cursor.getLong(columnIndexOrThrow2);
                                pendingBeacon = new PendingBeaconEntity(uuid, object, eventId);
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfoArray.get(cursor.getLong(columnIndexOrThrow2));
                            BeaconDetectedEntity beaconDetected = (BeaconDetectedEntity) beaconDetectedArray.get(cursor.getLong(columnIndexOrThrow2));
                            list.add(new PendingBeaconWithRelationships(pendingBeacon, zoneInfo, beaconDetected));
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
}
