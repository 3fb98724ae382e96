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
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconWithRelationships;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceWithRelationships;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.threeten.bp.Instant;

/**
 * Room DAO for pending fences and beacons and their related event rows. Every public method runs
 * on the database through CoroutinesRoom.execute inside a transaction, and its result is delivered
 * through the continuation.
 */
public final class PointDao extends BasePointDao {
    /**
     * The converters map stored column values to model types when rows are read.
     */
    private final UuidConverter uuidConverter = new UuidConverter();
    private final NotificationTypeConverter notificationTypeConverter = new NotificationTypeConverter();
    private final InstantConverter instantConverter = new InstantConverter();
    private final ProximityConverter proximityConverter = new ProximityConverter();
    private final EnumConverter enumConverter = new EnumConverter();
    private final SpatialObjectJsonMapper spatialObjectConverter = new SpatialObjectJsonMapper();
    private final LocationPermissionAdapter deviceConverter = new LocationPermissionAdapter();
    private final ViewStateConverter viewStateConverter = new ViewStateConverter();
    /**
     * All queries and adapters below run against this one database.
     */
    private final RoomDatabase database;
    private final EntityInsertionAdapter<NotificationEventEntity> eventInsertionAdapter;
    private final EntityInsertionAdapter<FenceEnteredEntity> eventFenceEnteredInsertion;
    private final EntityInsertionAdapter<BeaconLostEntity> beaconLostInsertionAdapter;
    private final EntityInsertionAdapter<LifecycleEventEntity> eventLifecycleInsertion;
    private final EntityInsertionAdapter<FenceExitedEntity> eventFenceExitedInsertion;
    private final EntityInsertionAdapter<PendingFenceEntity> installInsertionAdapter;
    private final EntityInsertionAdapter<AppInfoEntity> alertInsertionAdapter;
    private final EntityInsertionAdapter<AppStateEntity> appStateInsertion;
    private final EntityInsertionAdapter<DeviceInfoEntity> deviceInfoInsertion;
    private final EntityInsertionAdapter<ZoneInfoEntity> eventInsertionAdapter2;
    private final EntityDeletionOrUpdateAdapter<PendingFenceEntity> pendingFenceDeletion;
    private final EntityDeletionOrUpdateAdapter<PendingBeaconEntity> pendingBeaconDeletion;
    private final EntityDeletionOrUpdateAdapter<LifecycleNotificationEventEntity> lifecycleNotificationEventDeletion;
    private final EntityDeletionOrUpdateAdapter<NotificationEventEntity> eventDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<ZoneInfoEntity> waypointDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<AppInfoEntity> alertDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> deviceInfoDeletion;
    private final EntityDeletionOrUpdateAdapter<LifecycleEventEntity> eventLifecycleDeletion;
    private final EntityDeletionOrUpdateAdapter<AppStateEntity> appStateDeletion;

    /**
     * Loads the pending beacon for one eventId, together with its zone info and beacon detection.
     * The method suspends through the continuation.
     */
    @Override
    public Object getPendingBeaconByEventId(final long eventId,
            final Continuation<? super PendingBeaconWithRelationships> continuation) {
        final String sql = "SELECT * FROM pending_beacon WHERE eventId = ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        int argIndex = 1;
        statement.bindLong(argIndex, eventId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The true argument runs the callable in a transaction. The cancellation signal lets a
        // cancelled coroutine stop the query.
        return CoroutinesRoom.execute(this.database, true, _cancellationSignal, new Callable<PendingBeaconWithRelationships>() {
            @Override
            public PendingBeaconWithRelationships call() throws Exception {
                PendingBeaconWithRelationships _result = null;
                // The parent row and its related rows are read in one transaction, so the
                // relations match the row returned.
                PointDao.this.database.beginTransaction();
                try {
                    final Cursor cursor = DBUtil.query(PointDao.this.database, statement, true, null);
                    try {
                        final int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        final int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        final int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        final LongSparseArray<ZoneInfoEntity> zoneInfoById = new LongSparseArray<ZoneInfoEntity>();
                        final LongSparseArray<BeaconDetectedWithRelationships> beaconDetectedById = new LongSparseArray<BeaconDetectedWithRelationships>();
                        while (cursor.moveToNext()) {
                            zoneInfoById.put(cursor.getLong(eventIdIndex), null);
                            beaconDetectedById.put(cursor.getLong(eventIdIndex), null);
                        }
                        // The first pass only gathered keys. Rewinding is required because the row
                        // read below starts from moveToFirst on the same cursor.
                        cursor.moveToPosition(-1);
                        // Related rows are loaded after the parent rows are read and before any
                        // wrapper is built. The maps are filled in place, keyed by eventId.
                        PointDao.this.loadZones(zoneInfoById);
                        PointDao.this.attachBeaconDetections(beaconDetectedById);
                        // Only the first row is used. If the query returns no row, the result
                        // stays null.
                        if (cursor.moveToFirst()) {
                            PendingBeaconEntity _tmpPendingBeacon = null;
                            // A row whose every column is null yields a null PendingBeaconEntity.
                            // A wrapper is still built, with whatever relations were found.
                            if (!(cursor.isNull(triggerChainIdIndex) && cursor.isNull(spatialObjectIndex) && cursor.isNull(eventIdIndex))) {
                                final String _tmp = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                                final UUID _tmpTriggerChainId = PointDao.this.uuidConverter.parseUuid(_tmp);
                                ISpatialObject _tmpSpatialObject;
                                final String _tmp_1 = cursor.isNull(spatialObjectIndex) ? null : cursor.getString(spatialObjectIndex);
                                _tmpSpatialObject = PointDao.this.spatialObjectConverter.parseSpatialObject(_tmp_1);
                                final long _tmpEventId = cursor.getLong(eventIdIndex);
                                _tmpPendingBeacon = new PendingBeaconEntity(_tmpTriggerChainId, _tmpSpatialObject, _tmpEventId);
                            }
                            // Both relations are keyed by the same eventId. A missing zone or
                            // beacon detection comes back as null, not as an exception.
                            final ZoneInfoEntity _tmpZoneInfo = zoneInfoById.get(cursor.getLong(eventIdIndex));
                            final BeaconDetectedWithRelationships _tmpBeaconDetected = beaconDetectedById.get(cursor.getLong(eventIdIndex));
                            _result = new PendingBeaconWithRelationships(_tmpPendingBeacon, _tmpZoneInfo, _tmpBeaconDetected);
                        }
                        // The transaction is marked successful only after the row is mapped. An
                        // exception in mapping ends the transaction without success.
                        PointDao.this.database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        // The cursor is closed and the pooled statement released even if mapping
                        // throws. After this the statement cannot be reused.
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one pending fence row through its deletion adapter, inside a transaction.
     */
    @Override
    public Object deletePendingFence(final PendingFenceEntity pendingEvent,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.pendingFenceDeletion.handle(pendingEvent);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one pending beacon row through its deletion adapter, inside a transaction.
     */
    @Override
    public Object deletePendingBeacon(final PendingBeaconEntity pendingEvent,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.pendingBeaconDeletion.handle(pendingEvent);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Fills every key of _map with the beacon detection whose correspondingNotificationId equals
     * that key. Callers put keys with null values, and keys with no match keep null.
     */
    private void attachBeaconDetections(final LongSparseArray<BeaconDetectedWithRelationships> _map) {
        if (_map.isEmpty()) {
            return;
        }

        // Large key sets are loaded in chunks of 999 keys.
        if (_map.size() > 999) {
            // Each chunk holds at most 999 keys, so the recursive call always takes the
            // single-query branch. SQLite's default limit on bound parameters per statement has
            // long been 999, and one IN clause with more placeholders than that would fail. For
            // example, 2500 keys run as chunks of 999, 999 and 502.
            LongSparseArray<BeaconDetectedWithRelationships> _tmpInnerMap = new LongSparseArray(999);

            int _tmpIndex = 0;
            int _mapIndex = 0;
            int _limit = _map.size();

            while(_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                ++_mapIndex;
                ++_tmpIndex;
                if (_tmpIndex == 999) {
                    this.attachBeaconDetections(_tmpInnerMap);
                    // The chunk's keys already exist in _map with null values, so putAll
                    // overwrites those placeholders with the loaded relations. Keys with no
                    // matching row stay null.
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray(999);
                    _tmpIndex = 0;
                }
            }

            // This handles the final partial chunk. When the size is an exact multiple of 999,
            // _tmpIndex is 0 here and no empty query runs.
            if (_tmpIndex > 0) {
                this.attachBeaconDetections(_tmpInnerMap);
                _map.putAll(_tmpInnerMap);
            }

            return;
        } else {
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            _stringBuilder.append("SELECT `correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`eventTime`,`localEventTime`,`triggerId` FROM `event_beacon_detected` WHERE `correspondingNotificationId` IN (");
            int _inputSize = _map.size();
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            String _sql = _stringBuilder.toString();
            // Only the IN placeholders are bound. No other arguments are counted.
            int _argCount = 0 + _inputSize;
            RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
            int _argIndex = 1;

            // The binding order follows keyAt order, which is the same order the placeholders were
            // appended in.
            for (int i = 0; i < _map.size(); ++i) {
                _stmt.bindLong(_argIndex, _map.keyAt(i));
                ++_argIndex;
            }

            Cursor _cursor = DBUtil.query(this.database, _stmt, true, null);

            try {
                int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
                // If the key column is absent from the result, the method returns and every value
                // stays null.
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
                // Locations and app states are keyed by triggerId, not by
                // correspondingNotificationId. They are gathered in a first pass and loaded in
                // bulk.
                LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocations = new LongSparseArray();
                LongSparseArray<AppStateEntity> _mapAppStatesByTrigger = new LongSparseArray();

                while(_cursor.moveToNext()) {
                    long _tmpTriggerKey = _cursor.getLong(_cursorIndexOfTriggerId);
                    // An empty list is created for each triggerId before loading, so loadLocations
                    // only has to fill lists that already exist.
                    ArrayList<LocationDetailsEntity> _tmpRelation = _collectionLocations.get(_tmpTriggerKey);
                    if (_tmpRelation == null) {
                        _tmpRelation = new ArrayList();
                        _collectionLocations.put(_tmpTriggerKey, _tmpRelation);
                    }

                    _mapAppStatesByTrigger.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
                }

                // The cursor is rewound so the second pass can read the same rows again, now with
                // their relations loaded.
                _cursor.moveToPosition(-1);
                this.loadLocations(_collectionLocations);
                this.loadAppStatesByTrigger(_mapAppStatesByTrigger);

                while(_cursor.moveToNext()) {
                    long _tmpKey = _cursor.getLong(_itemKeyIndex);
                    // Only rows for requested keys are used. If two rows share a key, the later
                    // row replaces the earlier one in _map.
                    if (_map.containsKey(_tmpKey)) {
                        BeaconDetectedEntity _tmpBeaconDetection = null;
                        // A row with every column null gives a null BeaconDetectedEntity, but the
                        // wrapper is still stored.
                        if (!(_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfBeaconId) && _cursor.isNull(_cursorIndexOfBeaconName) && _cursor.isNull(_cursorIndexOfProximity) && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId))) {
                            long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                            String _tmp;
                            if (_cursor.isNull(_cursorIndexOfBeaconId)) {
                                _tmp = null;
                            } else {
                                _tmp = _cursor.getString(_cursorIndexOfBeaconId);
                            }

                            UUID _tmpBeaconId = this.uuidConverter.parseUuid(_tmp);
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

                            Proximity _tmpProximity = this.proximityConverter.parseProximity(_tmp_1);
                            Long _tmp_2;
                            if (_cursor.isNull(_cursorIndexOfEventTime)) {
                                _tmp_2 = null;
                            } else {
                                _tmp_2 = _cursor.getLong(_cursorIndexOfEventTime);
                            }

                            Instant _tmpEventTime = this.instantConverter.toInstant(_tmp_2);
                            String _tmp_3;
                            if (_cursor.isNull(_cursorIndexOfLocalEventTime)) {
                                _tmp_3 = null;
                            } else {
                                _tmp_3 = _cursor.getString(_cursorIndexOfLocalEventTime);
                            }

                            long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                            _tmpBeaconDetection = new BeaconDetectedEntity(_tmpCorrespondingNotificationId, _tmpBeaconId, _tmpBeaconName, _tmpProximity, _tmpEventTime, _tmp_3, _tmpTriggerId);
                        }

                        // A triggerId with no loaded locations gets an empty list, so the wrapper
                        // never holds a null list.
                        ArrayList<LocationDetailsEntity> _tmpLocationsCollection = _collectionLocations.get(_cursor.getLong(_cursorIndexOfTriggerId));
                        if (_tmpLocationsCollection == null) {
                            _tmpLocationsCollection = new ArrayList();
                        }

                        // A triggerId with no app state yields null here.
                        AppStateEntity _tmpAppState = _mapAppStatesByTrigger.get(_cursor.getLong(_cursorIndexOfTriggerId));
                        BeaconDetectedWithRelationships _tmpBeaconDetectedWithRelationships = new BeaconDetectedWithRelationships(_tmpBeaconDetection, _tmpLocationsCollection, _tmpAppState);
                        _map.put(_tmpKey, _tmpBeaconDetectedWithRelationships);
                    }
                }

            } finally {
                _cursor.close();
            }
        }
    }

    /**
     * Deletes one lifecycle notification event row, inside a transaction.
     */
    @Override
    public Object deleteLifecycleNotificationEvent(final LifecycleNotificationEventEntity pendingEvent,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.lifecycleNotificationEventDeletion.handle(pendingEvent);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one notification event row, inside a transaction.
     */
    @Override
    public Object deleteNotificationEvent(final NotificationEventEntity event,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.eventDeletionAdapter.handle(event);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Fills every key of _map with the device_info row whose correspondingNotificationId equals
     * that key. A key with no row keeps null, and if several rows share a key, the last one read
     * wins.
     */
    private void attachDeviceInfos(final LongSparseArray<DeviceInfoEntity> _map) {
        if (_map.isEmpty()) {
            return;
        }

        // Large key sets are loaded in chunks of 999 keys.
        if (_map.size() > 999) {
            // The chunking rules are the same as in attachBeaconDetections. With more than 999
            // keys, nothing runs after this branch.
            LongSparseArray<DeviceInfoEntity> _tmpInnerMap = new LongSparseArray(999);

            int _tmpIndex = 0;
            int _mapIndex = 0;
            int _limit = _map.size();

            while(_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
                ++_mapIndex;
                ++_tmpIndex;
                if (_tmpIndex == 999) {
                    this.attachDeviceInfos(_tmpInnerMap);
                    _map.putAll(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray(999);
                    _tmpIndex = 0;
                }
            }

            if (_tmpIndex > 0) {
                this.attachDeviceInfos(_tmpInnerMap);
                _map.putAll(_tmpInnerMap);
            }

        } else {
            StringBuilder _stringBuilder = StringUtil.newStringBuilder();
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

            Cursor _cursor = DBUtil.query(this.database, _stmt, false, null);

            try {
                // If the key column is missing, the method returns and all values stay null.
                int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
                if (_itemKeyIndex == -1) {
                    return;
                }

                int _cursorIndexOfDeviceInfoId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceInfoId");
                int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
                int _cursorIndexOfOs = CursorUtil.getColumnIndexOrThrow(_cursor, "os");
                int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "osVersion");
                int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");

                long _tmpKey;
                String _tmpOs;
                String _tmpOsVersion;
                String _tmpDeviceType;
                while(_cursor.moveToNext()) {
                    _tmpKey = _cursor.getLong(_itemKeyIndex);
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
                        // afterwards through setNotificationId.
                        _item.setNotificationId(_cursor.getLong(_cursorIndexOfDeviceInfoId));
                        _map.put(_tmpKey, _item);
                    }
                }

            } finally {
                _cursor.close();
            }
        }
    }

    /**
     * Deletes one zone info row through waypointDeletionAdapter.
     */
    @Override
    public Object deleteZoneInfo(final ZoneInfoEntity info,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.waypointDeletionAdapter.handle(info);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one app info row through alertDeletionAdapter.
     */
    @Override
    public Object deleteAppInfo(final AppInfoEntity info, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.alertDeletionAdapter.handle(info);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one device info row.
     */
    @Override
    public Object deleteDeviceInfo(final DeviceInfoEntity info,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.deviceInfoDeletion.handle(info);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Loads the pending fence for one triggerChainId, with its zone info and every fence-entered
     * event under its eventId.
     */
    @Override
    public Object findPendingFenceByChainId(final String triggerChainId,
            final Continuation<? super PendingFenceWithRelationships> continuation) {
        final String sql = "SELECT * FROM pending_fence WHERE triggerChainId = ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        int argIndex = 1;
        // A null id binds SQL NULL, which = never matches. In that case no row is found and the
        // result is null.
        if (triggerChainId == null) {
            statement.bindNull(argIndex);
        } else {
            statement.bindString(argIndex, triggerChainId);
        }
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, true, _cancellationSignal, new Callable<PendingFenceWithRelationships>() {
            @Override
            public PendingFenceWithRelationships call() throws Exception {
                PendingFenceWithRelationships _result = null;
                PointDao.this.database.beginTransaction();
                try {
                    final Cursor cursor = DBUtil.query(PointDao.this.database, statement, true, null);
                    try {
                        final int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
                        final int spatialObjectIndex = CursorUtil.getColumnIndexOrThrow(cursor, "spatialObject");
                        final int eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                        final LongSparseArray<ZoneInfoEntity> zoneInfoById = new LongSparseArray<ZoneInfoEntity>();
                        final LongSparseArray<ArrayList<FenceEnteredWithRelationships>> fenceEnteredWithRelationshipsById = new LongSparseArray<ArrayList<FenceEnteredWithRelationships>>();
                        // Each eventId gets an empty list before loading, so
                        // loadFenceEnteredEvents fills lists that already exist.
                        while (cursor.moveToNext()) {
                            zoneInfoById.put(cursor.getLong(eventIdIndex), null);
                            final long _tmpKey = cursor.getLong(eventIdIndex);
                            ArrayList<FenceEnteredWithRelationships> _tmpRelation = fenceEnteredWithRelationshipsById.get(_tmpKey);
                            if (_tmpRelation == null) {
                                _tmpRelation = new ArrayList<FenceEnteredWithRelationships>();
                                fenceEnteredWithRelationshipsById.put(_tmpKey, _tmpRelation);
                            }
                        }
                        // The rewind is needed for the moveToFirst read below, after the relations
                        // are loaded.
                        cursor.moveToPosition(-1);
                        PointDao.this.loadZones(zoneInfoById);
                        PointDao.this.loadFenceEnteredEvents(fenceEnteredWithRelationshipsById);
                        // Only the first matching row is used. With no row, the result stays null.
                        if (cursor.moveToFirst()) {
                            PendingFenceEntity _tmpPendingFence = null;
                            // A row whose every column is null gives a null PendingFenceEntity,
                            // but the wrapper is still built.
                            if (!(cursor.isNull(triggerChainIdIndex) && cursor.isNull(spatialObjectIndex) && cursor.isNull(eventIdIndex))) {
                                final String _tmp = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
                                final UUID _tmpTriggerChainId = PointDao.this.uuidConverter.parseUuid(_tmp);
                                ISpatialObject _tmpSpatialObject;
                                final String _tmp_1 = cursor.isNull(spatialObjectIndex) ? null : cursor.getString(spatialObjectIndex);
                                _tmpSpatialObject = PointDao.this.spatialObjectConverter.parseSpatialObject(_tmp_1);
                                final long _tmpEventId = cursor.getLong(eventIdIndex);
                                _tmpPendingFence = new PendingFenceEntity(_tmpTriggerChainId, _tmpSpatialObject, _tmpEventId);
                            }
                            final ZoneInfoEntity _tmpZoneInfo = zoneInfoById.get(cursor.getLong(eventIdIndex));
                            // If no fence-entered events were loaded for this eventId, an empty
                            // list is used instead of null.
                            ArrayList<FenceEnteredWithRelationships> _tmpFencesCollection = fenceEnteredWithRelationshipsById.get(cursor.getLong(eventIdIndex));
                            if (_tmpFencesCollection == null) {
                                _tmpFencesCollection = new ArrayList<FenceEnteredWithRelationships>();
                            }
                            _result = new PendingFenceWithRelationships(_tmpPendingFence, _tmpZoneInfo, _tmpFencesCollection);
                        }
                        PointDao.this.database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes one lifecycle event row.
     */
    @Override
    public Object deleteLifecycleEvent(final LifecycleEventEntity info,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    PointDao.this.eventLifecycleDeletion.handle(info);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes every app state in the list in one transaction, so either all deletions commit or
     * none do.
     */
    @Override
    public Object deleteAppStates(final List<AppStateEntity> appStates,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    // With an empty list, nothing is deleted and the transaction commits with no
                    // change.
                    PointDao.this.appStateDeletion.handleMultiple(appStates);
                    PointDao.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }
}
