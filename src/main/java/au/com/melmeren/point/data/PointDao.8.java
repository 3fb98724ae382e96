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

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedWithRelationships;
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.NotificationWithRelationships;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;
import au.com.melmeren.point.model.EventNotification;
import au.com.melmeren.point.model.NotificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.threeten.bp.Instant;

/**
 * Room DAO implementation over BasePointDao. Each read runs its main query and the queries for
 * related rows inside one transaction, so the parent rows and their relations come from the same
 * database state.
 */
public final class PointDao extends BasePointDao {
    /**
     * Converters and the mapper belong to this instance. They turn UUIDs, enum values, instants
     * and proximities into column values and back.
     */
    private final UuidConverter uuidConverter = new UuidConverter();
    private final NotificationTypeConverter notificationTypeConverter = new NotificationTypeConverter();
    private final InstantConverter instantConverter = new InstantConverter();
    private final ProximityConverter proximityConverter = new ProximityConverter();
    private final MetaDataMapper metaDataMapper = new MetaDataMapper();
    private final RoomDatabase database;
    /**
     * One insertion adapter per entity table. Each holds the compiled insert statement for its
     * entity.
     */
    private final EntityInsertionAdapter<NotificationEventEntity> notificationEventInsertionAdapter;
    private final EntityInsertionAdapter<LifecycleNotificationEventEntity> lifecycleNotificationEventInsertionAdapter;
    private final EntityInsertionAdapter<FenceEnteredEntity> fenceEnteredInsertionAdapter;
    private final EntityInsertionAdapter<BeaconDetectedEntity> beaconDetectedInsertionAdapter;
    private final EntityInsertionAdapter<BeaconLostEntity> beaconLostInsertionAdapter;
    private final EntityInsertionAdapter<LifecycleEventEntity> lifecycleEventInsertionAdapter;
    private final EntityInsertionAdapter<PendingFenceEntity> pendingFenceInsertionAdapter;
    private final EntityInsertionAdapter<AppInfoEntity> appInfoInsertionAdapter;
    private final EntityInsertionAdapter<ZoneInfoEntity> zoneInfoInsertionAdapter;
    /**
     * Used by handleAppState to apply its update or delete statement to the row matched by the
     * entity's key.
     */
    private final EntityDeletionOrUpdateAdapter<AppStateEntity> appStateAdapter;

    /**
     * Applies appStateAdapter to the given app state as a suspend call. Nothing is returned
     * besides Unit.
     */
    @Override
    public Object handleAppState(AppStateEntity appState, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The explicit transaction makes the adapter's write commit or roll back as one
                // unit.
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.appStateAdapter.handle(appState);
                    // Marked successful only after handle returns. An exception skips this line,
                    // so endTransaction rolls the write back.
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Delegates to the superclass implementation inside a suspend transaction. Every write that
     * the base method makes then commits together or not at all.
     */
    @Override
    public Object insertEventNotification(EventNotification eventNotification, Continuation<? super Unit> continuation) {
        return RoomDatabaseKt.withTransaction(this.database, new Function1<Continuation<? super Unit>, Object>() {
            @Override
            public Object invoke(Continuation<? super Unit> transactionContinuation) {
                // The transaction's continuation is passed on instead of the outer one, so the
                // base method's calls run in the transaction's context.
                return PointDao.super.insertEventNotification(eventNotification, transactionContinuation);
            }
        }, continuation);
    }

    /**
     * Returns every beacon-detected event with eventTime strictly earlier than the given instant,
     * along with the locations and app state that share its trigger id. An empty table gives an
     * empty list, never null.
     */
    @Override
    public Object fetchBeaconDetectedEventsBefore(Instant instant, Continuation<? super List<BeaconDetectedWithRelationships>> continuation) {
        // The second argument is the number of bind placeholders. It must match the count of "?"
        // in the SQL.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM event_beacon_detected WHERE eventTime < ?", 1);
        Long eventTimeValue = instantConverter.fromInstant(instant);
        // A null instant binds NULL. In SQL "eventTime < NULL" is never true, so that case returns
        // an empty list.
        if (eventTimeValue == null) {
            query.bindNull(1);
        } else {
            query.bindLong(1, eventTimeValue);
        }
        // Passing a cancellation signal lets a cancelled coroutine abort the running query.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<List<BeaconDetectedWithRelationships>>() {
            @Override
            public List<BeaconDetectedWithRelationships> call() throws Exception {
                // Holds the main query and the relation loaders in one transaction, so rows cannot
                // change between the two passes.
                PointDao.this.database.beginTransaction();
                List<BeaconDetectedWithRelationships> list;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.database, query, true, null);
                    try {
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "correspondingNotificationId");
                        int beaconIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "beaconId");
                        int beaconNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "beaconName");
                        int proximityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "proximity");
                        int eventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventTime");
                        int localEventTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localEventTime");
                        int triggerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerId");
                        // Keyed by trigger id. The loaders fill these maps from their own tables
                        // after the first pass.
                        LongSparseArray locations = new LongSparseArray<>();
                        LongSparseArray appStates = new LongSparseArray<>();
                        // Collect the trigger ids first so the related records can be loaded in one pass.
                        while (cursor.moveToNext()) {
                            long triggerId = cursor.getLong(triggerIdIndex);
                            // Several events can share a trigger id. Those events then share one
                            // location list instead of each getting a fresh one.
                            if ((ArrayList) locations.get(triggerId) == null) {
                                locations.put(triggerId, new ArrayList<>());
                            }
                            // A null value only reserves the key. loadAppStatesByTrigger puts the
                            // app state in its place, and the value stays null if none exists.
                            appStates.put(cursor.getLong(triggerIdIndex), null);
                        }
                        // Rewinds to before the first row so the next moveToNext loop starts at
                        // row one again. Without this, the second loop would see no rows and the
                        // list would come back empty.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadLocations(locations);
                        PointDao.this.loadAppStatesByTrigger(appStates);
                        // The cursor's row count is known here, so the list is sized once. For
                        // example, 12 matching rows give a capacity of 12.
                        list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            BeaconDetectedEntity beaconDetected;
                            // The entity is null only when every column of the row is null. A row
                            // with any non-null column is mapped.
                            if (cursor.isNull(notificationIdIndex) && cursor.isNull(beaconIdIndex)
                                    && cursor.isNull(beaconNameIndex) && cursor.isNull(proximityIndex)
                                    && cursor.isNull(eventTimeIndex) && cursor.isNull(localEventTimeIndex)
                                    && cursor.isNull(triggerIdIndex)) {
                                beaconDetected = null;
                            } else {
                                long notificationId = cursor.getLong(notificationIdIndex);
                                String beaconIdValue = cursor.isNull(beaconIdIndex) ? null
                                        : cursor.getString(beaconIdIndex);
                                UUID beaconId = PointDao.this.uuidConverter.toUuid(beaconIdValue);
                                String beaconName = cursor.isNull(beaconNameIndex) ? null
                                        : cursor.getString(beaconNameIndex);
                                String proximityValue = cursor.isNull(proximityIndex) ? null
                                        : cursor.getString(proximityIndex);
                                Proximity proximity = PointDao.this.proximityConverter.toProximity(proximityValue);
                                Long eventTimeMillis = cursor.isNull(eventTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(eventTimeIndex));
                                Instant eventTime = PointDao.this.instantConverter.toInstant(eventTimeMillis);
                                String localEventTime = cursor.isNull(localEventTimeIndex) ? null
                                        : cursor.getString(localEventTimeIndex);
                                long triggerId = cursor.getLong(triggerIdIndex);
                                beaconDetected = new BeaconDetectedEntity(notificationId, beaconId, beaconName, proximity, eventTime, localEventTime, triggerId);
                            }
                            // The first pass seeded a list for every trigger id, but the fallback
                            // still guarantees a non-null list.
                            ArrayList locationList = (ArrayList) locations.get(cursor.getLong(triggerIdIndex));
                            if (locationList == null) {
                                locationList = new ArrayList<>();
                            }
                            // May be null when no app state exists for this trigger.
                            AppStateEntity appState = (AppStateEntity) appStates.get(cursor.getLong(triggerIdIndex));
                            list.add(new BeaconDetectedWithRelationships(beaconDetected, locationList, appState));
                        }
                        // Reached only after every row is mapped. A mapping exception leaves the
                        // transaction unmarked.
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        // Closing the cursor and releasing the query sit in finally, so they run
                        // even when mapping throws. The release returns the query object to Room's
                        // shared pool, so the query must not be used after it.
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
                // Returned only after endTransaction has run.
                return list;
            }
        }, continuation);
    }

    /**
     * Looks up one notification by id together with its zone, app info, device info, fence and
     * beacon events. Returns null when no row has that id.
     */
    @Override
    public Object getNotificationByNotificationId(long notificationId, Continuation<? super NotificationWithRelationships> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity WHERE notificationId = ?",
                1);
        query.bindLong(1, notificationId);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<NotificationWithRelationships>() {
            @Override
            public NotificationWithRelationships call() throws Exception {
                PointDao.this.database.beginTransaction();
                NotificationWithRelationships result;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.database, query, true, null);
                    try {
                        int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
                        int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
                        int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
                        int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
                        int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                        int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
                        // Keyed by notification id. Single-valued relations are reserved with
                        // null. List relations are seeded with empty lists for their loaders to
                        // fill.
                        LongSparseArray zoneInfos = new LongSparseArray<>();
                        LongSparseArray appInfos = new LongSparseArray<>();
                        LongSparseArray deviceInfos = new LongSparseArray<>();
                        LongSparseArray fenceEnteredEvents = new LongSparseArray<>();
                        LongSparseArray fenceExitedEvents = new LongSparseArray<>();
                        LongSparseArray beaconDetections = new LongSparseArray<>();
                        LongSparseArray beaconLostEvents = new LongSparseArray<>();
                        // Collect the notification ids first so the related records can be loaded in one pass.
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
                        // Rewinds for the read below. moveToFirst would reposition anyway, but the
                        // first pass left the cursor past the last row.
                        cursor.moveToPosition(-1);
                        // Each loader queries its own table for the collected keys and writes the
                        // results into the matching map. This must run before the maps are read
                        // below.
                        PointDao.this.loadZones(zoneInfos);
                        PointDao.this.loadAppInfos(appInfos);
                        PointDao.this.loadDeviceInfos(deviceInfos);
                        PointDao.this.loadFenceEnteredEvents(fenceEnteredEvents);
                        PointDao.this.loadFenceExitedEvents(fenceExitedEvents);
                        PointDao.this.attachBeaconDetections(beaconDetections);
                        PointDao.this.loadBeaconLostGroups(beaconLostEvents);
                        // Only the first row is turned into a result. When the cursor is empty,
                        // the method returns null.
                        if (cursor.moveToFirst()) {
                            NotificationEventEntity notificationEvent;
                            // The notification entity is null only when all seven columns are
                            // null.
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
                                UUID triggerChainId = PointDao.this.uuidConverter.toUuid(triggerChainValue);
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
                                Long submissionTimeMillis = cursor.isNull(submissionTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(submissionTimeIndex));
                                Instant submissionTime = PointDao.this.instantConverter.toInstant(submissionTimeMillis);
                                notificationEvent = new NotificationEventEntity(triggerChainId, type, installRef, projectId, retryCount, submissionTime);
                                // The id is set after construction because the constructor does
                                // not take it.
                                notificationEvent.setNotificationId(cursor.getLong(notificationIdIndex));
                            }
                            ZoneInfoEntity zoneInfo = (ZoneInfoEntity) zoneInfos.get(cursor.getLong(notificationIdIndex));
                            AppInfoEntity appInfo = (AppInfoEntity) appInfos.get(cursor.getLong(notificationIdIndex));
                            DeviceInfoEntity deviceInfo = (DeviceInfoEntity) deviceInfos.get(cursor.getLong(notificationIdIndex));
                            ArrayList storedFenceEntered = (ArrayList) fenceEnteredEvents.get(cursor.getLong(notificationIdIndex));
                            // Any relation list missing from its map falls back to an empty list,
                            // so the result never holds a null list.
                            ArrayList fenceEnteredList = storedFenceEntered == null ? new ArrayList<>() : storedFenceEntered;
                            ArrayList storedFenceExited = (ArrayList) fenceExitedEvents.get(cursor.getLong(notificationIdIndex));
                            ArrayList fenceExitedList = storedFenceExited == null ? new ArrayList<>() : storedFenceExited;
                            ArrayList storedBeaconDetected = (ArrayList) beaconDetections.get(cursor.getLong(notificationIdIndex));
                            ArrayList beaconDetectedList = storedBeaconDetected == null ? new ArrayList<>() : storedBeaconDetected;
                            ArrayList storedBeaconLost = (ArrayList) beaconLostEvents.get(cursor.getLong(notificationIdIndex));
                            ArrayList beaconLostList = storedBeaconLost == null ? new ArrayList<>() : storedBeaconLost;
                            result = new NotificationWithRelationships(notificationEvent, zoneInfo, appInfo, deviceInfo, fenceEnteredList, fenceExitedList, beaconDetectedList, beaconLostList);
                        } else {
                            result = null;
                        }
                        // Marking success after mapping means a failure during the read leaves the
                        // transaction uncommitted.
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }

    /**
     * Finds the notification for a trigger chain and notification type, with all its relations.
     * Returns null when none matches.
     */
    @Override
    public Object getEventByTriggerChainAndType(UUID triggerChainId, NotificationType notificationType, Continuation<? super NotificationWithRelationships> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity WHERE triggerChainId = ? AND notificationType = ?",
                2);
        String triggerChainValue = uuidConverter.fromUuid(triggerChainId);
        // A null trigger chain or type binds NULL. "column = NULL" never matches in SQL, so a null
        // argument always gives a null result.
        if (triggerChainValue == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, triggerChainValue);
        }
        String typeValue = notificationTypeConverter.fromNotificationType(notificationType);
        if (typeValue == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, typeValue);
        }
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, signal, new Callable<NotificationWithRelationships>() {
            @Override
            public NotificationWithRelationships call() throws Exception {
                PointDao.this.database.beginTransaction();
                NotificationWithRelationships result;
                try {
                    Cursor cursor = DBUtil.query(PointDao.this.database, query, true, null);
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
                        // Collects the notification id of every matching row. The loaders can then
                        // fetch all related rows for those ids at once instead of once per row.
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
                        // Resets the cursor after the key-collecting pass, before the first row is
                        // read again.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadZones(zoneInfos);
                        PointDao.this.loadAppInfos(appInfos);
                        PointDao.this.loadDeviceInfos(deviceInfos);
                        PointDao.this.loadFenceEnteredEvents(fenceEnteredEvents);
                        PointDao.this.loadFenceExitedEvents(fenceExitedEvents);
                        PointDao.this.attachBeaconDetections(beaconDetections);
                        PointDao.this.loadBeaconLostGroups(beaconLostEvents);
                        // When several rows match, only the first row's entity and relations are
                        // returned.
                        if (cursor.moveToFirst()) {
                            NotificationEventEntity notificationEvent;
                            // The entity is null only when every column of the row is null.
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
                                UUID storedTriggerChainId = PointDao.this.uuidConverter.toUuid(storedTriggerChainValue);
                                String storedTypeValue = cursor.isNull(notificationTypeIndex) ? null
                                        : cursor.getString(notificationTypeIndex);
                                NotificationType storedType = PointDao.this.notificationTypeConverter.toNotificationType(storedTypeValue);
                                String installRefValue = cursor.isNull(installRefIndex) ? null
                                        : cursor.getString(installRefIndex);
                                UUID installRef = PointDao.this.uuidConverter.toUuid(installRefValue);
                                String projectIdValue = cursor.isNull(projectIdIndex) ? null
                                        : cursor.getString(projectIdIndex);
                                UUID projectId = PointDao.this.uuidConverter.toUuid(projectIdValue);
                                int retryCount = cursor.getInt(retryCountIndex);
                                Long submissionTimeMillis = cursor.isNull(submissionTimeIndex) ? null
                                        : Long.valueOf(cursor.getLong(submissionTimeIndex));
                                Instant submissionTime = PointDao.this.instantConverter.toInstant(submissionTimeMillis);
                                // Built from the stored row's values, not from the method
                                // arguments.
                                notificationEvent = new NotificationEventEntity(storedTriggerChainId, storedType, installRef, projectId, retryCount, submissionTime);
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
                            result = null;
                        }
                        // Committed only once the whole result is built.
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                        query.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
                return result;
            }
        }, continuation);
    }
}
