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
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.FenceExitedWithRelationships;
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventWithRelationships;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.model.TriggerEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import kotlin.coroutines.Continuation;

import org.threeten.bp.Instant;

// Room implementation of the point DAO: batched loaders for fence-entered, fence-exited
// and lifecycle events, and the entry points that insert and read them.
public final class PointDao extends AbstractPointDao {

    /**
     * This is SQLite's long-standing default cap on bound parameters per statement, and each key
     * uses one "?". For example, 2500 keys run as three queries of 999, 999 and 502 placeholders.
     */
    private static final int QUERY_BATCH_SIZE = 999;

    private final UuidConverter uuidConverter = new UuidConverter();
    private final InstantConverter instantConverter = new InstantConverter();
    private final ProximityConverter proximityConverter = new ProximityConverter();
    private final EnumConverter enumConverter = new EnumConverter();
    private final ViewStateConverter viewStateConverter = new ViewStateConverter();
    private final RoomDatabase database;
    private final EntityInsertionAdapter<NotificationEventEntity> notificationEventInsertionAdapter;
    private final EntityInsertionAdapter<FenceEnteredEntity> fenceEnteredInsertionAdapter;
    private final EntityInsertionAdapter<BeaconDetectedEntity> beaconDetectionInsertAdapter;
    private final EntityInsertionAdapter<BeaconLostEntity> beaconLostInsertionAdapter;
    private final EntityInsertionAdapter<PendingFenceEntity> installInsertionAdapter;

    /**
     * Fills each list in dataMap with the fence-entered events whose correspondingNotificationId
     * equals that list's key, along with their locations and app state by trigger id. An empty map
     * returns without querying. Lists for keys with no matching rows are left unchanged.
     */
    private void loadFenceEnteredEvents(LongSparseArray<ArrayList<FenceEnteredWithRelationships>> dataMap) {
        if (dataMap.isEmpty()) {
            return;
        }

        // SQLite limits the number of bound arguments, so large maps are loaded in batches
        if (dataMap.size() > QUERY_BATCH_SIZE) {
            // Batches are filled in keyAt order, so the split is stable: keys 0 to 998 go in the
            // first query, 999 to 1997 in the second, and so on.
            LongSparseArray<ArrayList<FenceEnteredWithRelationships>> batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
            int size = dataMap.size();
            int index = 0;
            int count = 0;
            while (index < size) {
                // The batch holds the same ArrayList instances as dataMap, so rows the recursive
                // call appends land directly in the caller's lists and nothing has to be copied
                // back.
                batch.put(dataMap.keyAt(index), dataMap.valueAt(index));
                index++;
                if (++count == QUERY_BATCH_SIZE) {
                    loadFenceEnteredEvents(batch);
                    batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
                    count = 0;
                }
            }
            // This sends the remainder that did not fill a whole batch. If the size is an exact
            // multiple of 999, count is 0 here and no empty query is issued.
            if (count > 0) {
                loadFenceEnteredEvents(batch);
            }
            return;
        }

        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `correspondingNotificationId`,`fenceId`,`fenceName`,");
        _stringBuilder.append("`eventTime`,`localEventTime`,`triggerId` FROM `event_fence_entered` ");
        _stringBuilder.append("WHERE `correspondingNotificationId` IN (");
        int _inputSize = dataMap.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // The statement has no parameters besides the IN list, so the argument count equals the
        // number of keys.
        int _argCount = 0 + _inputSize;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in the same keyAt order and at 1-based positions that match the
        // placeholders appended above.
        for (int index = 0; index < dataMap.size(); index++) {
            _statement.bindLong(_argIndex, dataMap.keyAt(index));
            _argIndex++;
        }
        Cursor _cursor = DBUtil.query(database, _statement, true, null);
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
            LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocations = new LongSparseArray<>();
            LongSparseArray<AppStateEntity> _collectionLocationsEventEnteredParent = new LongSparseArray<>();
            // The first pass only gathers the distinct trigger ids. That way locations and app
            // states for every row are fetched with one call each, not one per row.
            while (_cursor.moveToNext()) {
                long _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
                // Several events can share a trigger id, and they then share one location list.
                // The list is created only the first time the id is seen, so a later row cannot
                // replace a list that is already registered.
                if (_collectionLocations.get(_tmpKey) == null) {
                    _collectionLocations.put(_tmpKey, new ArrayList<>());
                }
                _collectionLocationsEventEnteredParent.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
            }
            // This rewinds to before the first row, because the second loop's moveToNext advances
            // before reading. Without the rewind, the mapping pass would see no rows.
            _cursor.moveToPosition(-1);
            loadLocations(_collectionLocations);
            loadAppStatesByTrigger(_collectionLocationsEventEnteredParent);
            while (_cursor.moveToNext()) {
                // Rows whose notification id is not a requested key are skipped. Every row for a
                // requested key is appended, so one parent can collect several entered events.
                ArrayList<FenceEnteredWithRelationships> _tmpItemParent = dataMap.get(_cursor.getLong(cursorIndexOfNotificationId));
                if (_tmpItemParent != null) {
                    FenceEnteredEntity _tmpEventEntered;
                    // The entity is null only when every selected column is NULL. Any single
                    // non-null column produces an entity, with the remaining columns read as they
                    // are.
                    if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfFenceId)
                            && _cursor.isNull(_cursorIndexOfFenceName) && _cursor.isNull(_cursorIndexOfEventTime)
                            && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId)) {
                        _tmpEventEntered = null;
                    } else {
                        long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                        String _tmp = _cursor.isNull(_cursorIndexOfFenceId) ? null : _cursor.getString(_cursorIndexOfFenceId);
                        UUID _tmpFenceId = uuidConverter.parseUuid(_tmp);
                        String _tmpFenceName = _cursor.isNull(_cursorIndexOfFenceName) ? null : _cursor.getString(_cursorIndexOfFenceName);
                        Long _tmpEventTime_ = _cursor.isNull(_cursorIndexOfEventTime) ? null
                                : Long.valueOf(_cursor.getLong(_cursorIndexOfEventTime));
                        Instant _tmpEventTime = instantConverter.toInstant(_tmpEventTime_);
                        String _tmpLocalEventTime = _cursor.isNull(_cursorIndexOfLocalEventTime) ? null
                                : _cursor.getString(_cursorIndexOfLocalEventTime);
                        long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                        _tmpEventEntered = new FenceEnteredEntity(_tmpCorrespondingNotificationId, _tmpFenceId, _tmpFenceName,
                                _tmpEventTime, _tmpLocalEventTime, _tmpTriggerId);
                    }
                    // This keeps the relationship's location list non-null even if the trigger id
                    // has no entry.
                    ArrayList<LocationDetailsEntity> _tmpLocations = _collectionLocations.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    if (_tmpLocations == null) {
                        _tmpLocations = new ArrayList<>();
                    }
                    AppStateEntity _tmpEventEnteredParent = _collectionLocationsEventEnteredParent.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    _tmpItemParent.add(new FenceEnteredWithRelationships(_tmpEventEntered, _tmpLocations, _tmpEventEnteredParent));
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * This is the same batched loading as loadFenceEntered, applied to event_fence_exited. Each
     * row additionally carries distance, distanceRequired and dwellTime.
     */
    private void loadFenceExitedEvents(LongSparseArray<ArrayList<FenceExitedWithRelationships>> dataMap) {
        if (dataMap.isEmpty()) {
            return;
        }

        // SQLite limits the number of bound arguments, so large maps are loaded in batches
        if (dataMap.size() > QUERY_BATCH_SIZE) {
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
            if (count > 0) {
                loadFenceExitedEvents(batch);
            }
            return;
        }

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
        Cursor _cursor = DBUtil.query(database, _statement, true, null);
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
            LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocations = new LongSparseArray<>();
            LongSparseArray<AppStateEntity> _collectionLocationsEventExitedParent = new LongSparseArray<>();
            while (_cursor.moveToNext()) {
                long _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
                if (_collectionLocations.get(_tmpKey) == null) {
                    _collectionLocations.put(_tmpKey, new ArrayList<>());
                }
                _collectionLocationsEventExitedParent.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
            }
            _cursor.moveToPosition(-1);
            loadLocations(_collectionLocations);
            loadAppStatesByTrigger(_collectionLocationsEventExitedParent);
            while (_cursor.moveToNext()) {
                ArrayList<FenceExitedWithRelationships> _tmpItemParent = dataMap.get(_cursor.getLong(cursorIndexOfNotificationId));
                if (_tmpItemParent != null) {
                    FenceExitedEntity _tmpEventExited;
                    // As with the entered events, the entity is null only when all nine selected
                    // columns are NULL.
                    if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfFenceId)
                            && _cursor.isNull(_cursorIndexOfFenceName) && _cursor.isNull(_cursorIndexOfDistance)
                            && _cursor.isNull(_cursorIndexOfDistanceRequired) && _cursor.isNull(_cursorIndexOfDwellTime)
                            && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime)
                            && _cursor.isNull(_cursorIndexOfTriggerId)) {
                        _tmpEventExited = null;
                    } else {
                        long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                        String _tmp = _cursor.isNull(_cursorIndexOfFenceId) ? null : _cursor.getString(_cursorIndexOfFenceId);
                        UUID _tmpFenceId = uuidConverter.parseUuid(_tmp);
                        String _tmpFenceName = _cursor.isNull(_cursorIndexOfFenceName) ? null : _cursor.getString(_cursorIndexOfFenceName);
                        double _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                        double _tmpDistanceRequired = _cursor.getDouble(_cursorIndexOfDistanceRequired);
                        long _tmpDwellTime = _cursor.getLong(_cursorIndexOfDwellTime);
                        Long _tmpEventTime_ = _cursor.isNull(_cursorIndexOfEventTime) ? null
                                : Long.valueOf(_cursor.getLong(_cursorIndexOfEventTime));
                        Instant _tmpEventTime = instantConverter.toInstant(_tmpEventTime_);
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
                    AppStateEntity _tmpEventExitedParent = _collectionLocationsEventExitedParent.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    _tmpItemParent.add(new FenceExitedWithRelationships(_tmpEventExited, _tmpLocations, _tmpEventExitedParent));
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Replaces each key's value in dataMap with the lifecycle event for that notification id and
     * its app state by trigger id. Unlike the fence loaders, this maps one result per key, not a
     * list.
     */
    private void loadLifecycleEvents(LongSparseArray<LifecycleEventWithRelationships> dataMap) {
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
                // Each key is copied in with a null value because this loader writes its results
                // back into the map it is given, not into shared lists. After the recursive call,
                // putAll copies the filled batch into dataMap. Keys that matched no row come back
                // as null and overwrite the caller's entry.
                batch.put(dataMap.keyAt(index), null);
                index++;
                if (++count == QUERY_BATCH_SIZE) {
                    loadLifecycleEvents(batch);
                    dataMap.putAll(batch);
                    batch = new LongSparseArray<>(QUERY_BATCH_SIZE);
                    count = 0;
                }
            }
            if (count > 0) {
                loadLifecycleEvents(batch);
                dataMap.putAll(batch);
            }
            return;
        }

        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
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
        Cursor _cursor = DBUtil.query(database, _statement, true, null);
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
            LongSparseArray<AppStateEntity> _collectionAppStateParent = new LongSparseArray<>();
            // Only app states are loaded for lifecycle events, since this relation carries no
            // locations.
            while (_cursor.moveToNext()) {
                _collectionAppStateParent.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
            }
            // This rewinds before the mapping pass so that moveToNext starts again at the first
            // row.
            _cursor.moveToPosition(-1);
            loadAppStatesByTrigger(_collectionAppStateParent);
            while (_cursor.moveToNext()) {
                long _tmpRelationKey = _cursor.getLong(cursorIndexOfNotificationId);
                // containsKey is used instead of get because every requested key starts with a
                // null placeholder, so a null from get cannot tell "not requested" apart from "not
                // loaded yet".
                if (dataMap.containsKey(_tmpRelationKey)) {
                    LifecycleEventEntity _tmpEvent;
                    // The event is null only when all five selected columns are NULL.
                    if (_cursor.isNull(_cursorIndexOfEventType) && _cursor.isNull(_cursorIndexOfCorrespondingNotificationId)
                            && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime)
                            && _cursor.isNull(_cursorIndexOfTriggerId)) {
                        _tmpEvent = null;
                    } else {
                        String _tmp = _cursor.isNull(_cursorIndexOfEventType) ? null : _cursor.getString(_cursorIndexOfEventType);
                        TriggerEvent.Type _tmpType = enumConverter.parseType(_tmp);
                        long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                        Long _tmpEventTime_ = _cursor.isNull(_cursorIndexOfEventTime) ? null
                                : Long.valueOf(_cursor.getLong(_cursorIndexOfEventTime));
                        Instant _tmpEventTime = instantConverter.toInstant(_tmpEventTime_);
                        String _tmpLocalEventTime = _cursor.isNull(_cursorIndexOfLocalEventTime) ? null
                                : _cursor.getString(_cursorIndexOfLocalEventTime);
                        long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                        _tmpEvent = new LifecycleEventEntity(_tmpType, _tmpCorrespondingNotificationId, _tmpEventTime,
                                _tmpLocalEventTime, _tmpTriggerId);
                    }
                    AppStateEntity _tmpSetting = _collectionAppStateParent.get(_cursor.getLong(_cursorIndexOfTriggerId));
                    // Each matching row replaces the value for its notification id, so if several
                    // rows share one id, the last row the cursor returns is the one kept.
                    dataMap.put(_tmpRelationKey, new LifecycleEventWithRelationships(_tmpEvent, _tmpSetting));
                }
            }
        } finally {
            _cursor.close();
        }
    }

    @Override
    public Object insertFenceEnteredEvent(BeaconDetectedEntity foreground, Continuation<? super Long> continuation) {
        // The second argument asks Room to run the callable in a transaction context on its
        // executor. The explicit begin and end below wrap the insert itself.
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    // This returns the new row id from the insert.
                    long _result = PointDao.this.beaconDetectionInsertAdapter.insertAndReturnId(foreground);
                    // The transaction is marked successful only after the insert returns. If it
                    // throws, endTransaction rolls back and the exception propagates to the
                    // coroutine.
                    PointDao.this.database.setTransactionSuccessful();
                    return _result;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertTriggerEvent(PendingFenceEntity setting, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                PointDao.this.database.beginTransaction();
                try {
                    // As above, this returns the inserted row id, and the insert is committed only
                    // when no exception is thrown before setTransactionSuccessful.
                    long _result = PointDao.this.installInsertionAdapter.insertAndReturnId(setting);
                    PointDao.this.database.setTransactionSuccessful();
                    return _result;
                } finally {
                    PointDao.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Returns every fence-entered event strictly older than time, each with its locations and app
     * state. A row whose eventTime equals time is excluded.
     */
    @Override
    public Object getFenceEnteredBefore(Instant time, Continuation<? super List<FenceEnteredWithRelationships>> continuation) {
        String _sql = "SELECT * FROM event_fence_entered WHERE eventTime < ?";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        Long _tmpThreeTenValue = instantConverter.fromInstant(time);
        // When the converter yields null, NULL is bound. The comparison "eventTime < NULL" is
        // never true in SQL, so the result is then an empty list.
        if (_tmpThreeTenValue == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmpThreeTenValue);
        }
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The main query and both relation loads run inside one transaction, so they read the same
        // database state and every trigger id found in the first pass is looked up against it.
        return CoroutinesRoom.execute(this.database, true, _cancellationSignal, new Callable<List<FenceEnteredWithRelationships>>() {
            @Override
            public List<FenceEnteredWithRelationships> call() throws Exception {
                PointDao.this.database.beginTransaction();
                List<FenceEnteredWithRelationships> _result;
                try {
                    Cursor _cursor = DBUtil.query(PointDao.this.database, _statement, true, null);
                    try {
                        int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
                        int _cursorIndexOfFenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "fenceId");
                        int _cursorIndexOfFenceName = CursorUtil.getColumnIndexOrThrow(_cursor, "fenceName");
                        int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
                        int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
                        int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
                        LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocations = new LongSparseArray<>();
                        LongSparseArray<AppStateEntity> _collectionLocationsEventEnteredParent = new LongSparseArray<>();
                        while (_cursor.moveToNext()) {
                            long _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
                            if (_collectionLocations.get(_tmpKey) == null) {
                                _collectionLocations.put(_tmpKey, new ArrayList<>());
                            }
                            _collectionLocationsEventEnteredParent.put(_cursor.getLong(_cursorIndexOfTriggerId), null);
                        }
                        // This rewinds before the mapping pass. Without it, moveToNext would start
                        // after the last row and the result would be empty.
                        _cursor.moveToPosition(-1);
                        PointDao.this.loadLocations(_collectionLocations);
                        PointDao.this.loadAppStatesByTrigger(_collectionLocationsEventEnteredParent);
                        // The list is pre-sized to the row count, since every row produces exactly
                        // one result, including rows whose entity maps to null.
                        _result = new ArrayList<>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            FenceEnteredEntity _tmpEventEntered;
                            if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfFenceId)
                                    && _cursor.isNull(_cursorIndexOfFenceName) && _cursor.isNull(_cursorIndexOfEventTime)
                                    && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId)) {
                                _tmpEventEntered = null;
                            } else {
                                long _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
                                String _tmp = _cursor.isNull(_cursorIndexOfFenceId) ? null
                                        : _cursor.getString(_cursorIndexOfFenceId);
                                UUID _tmpFenceId = PointDao.this.uuidConverter.parseUuid(_tmp);
                                String _tmpFenceName = _cursor.isNull(_cursorIndexOfFenceName) ? null
                                        : _cursor.getString(_cursorIndexOfFenceName);
                                Long _tmpEventTime_ = _cursor.isNull(_cursorIndexOfEventTime) ? null
                                        : Long.valueOf(_cursor.getLong(_cursorIndexOfEventTime));
                                Instant _tmpEventTime = PointDao.this.instantConverter.toInstant(_tmpEventTime_);
                                String _tmpLocalEventTime = _cursor.isNull(_cursorIndexOfLocalEventTime) ? null
                                        : _cursor.getString(_cursorIndexOfLocalEventTime);
                                long _tmpTriggerId = _cursor.getLong(_cursorIndexOfTriggerId);
                                _tmpEventEntered = new FenceEnteredEntity(_tmpCorrespondingNotificationId, _tmpFenceId,
                                        _tmpFenceName, _tmpEventTime, _tmpLocalEventTime, _tmpTriggerId);
                            }
                            ArrayList<LocationDetailsEntity> _tmpLocations = _collectionLocations.get(_cursor.getLong(_cursorIndexOfTriggerId));
                            if (_tmpLocations == null) {
                                _tmpLocations = new ArrayList<>();
                            }
                            AppStateEntity _tmpEventEnteredParent = _collectionLocationsEventEnteredParent.get(_cursor.getLong(_cursorIndexOfTriggerId));
                            _result.add(new FenceEnteredWithRelationships(_tmpEventEntered, _tmpLocations, _tmpEventEnteredParent));
                        }
                        // This commits only after every row has been mapped. An exception thrown
                        // while mapping skips it, and endTransaction then rolls back.
                        PointDao.this.database.setTransactionSuccessful();
                    } finally {
                        _cursor.close();
                        // The statement is acquired outside the callable and released here after
                        // its one use, which returns it to Room's shared query pool. It must not
                        // be bound or run again after this.
                        _statement.release();
                    }
                } finally {
                    PointDao.this.database.endTransaction();
                }
                return _result;
            }
        }, continuation);
    }
}
