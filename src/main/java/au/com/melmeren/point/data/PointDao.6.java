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

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.AppStateEntity;
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity;
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity;
import au.com.melmeren.point.data.dbmodel.BeaconLostWithRelationships;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceWithRelationships;
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity;
import au.com.melmeren.point.model.PendingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.threeten.bp.Instant;

/**
 * Room DAO for the point event tables. Writes run in their own transaction. Reads that return
 * objects with relations first gather the rows' key values, then load each related table with one
 * batched IN query per batch of keys.
 */
public final class PointDao extends BasePointDao {
  private final UuidConverter uuidConverter = new UuidConverter();

  private final NotificationTypeConverter notificationTypeConverter = new NotificationTypeConverter();

  private final InstantConverter instantConverter = new InstantConverter();

  private final ProximityConverter proximityConverter = new ProximityConverter();

  private final SpatialObjectJsonMapper spatialObjectConverter = new SpatialObjectJsonMapper();

  private final ViewStateConverter viewStateConverter = new ViewStateConverter();

  private final RoomDatabase database;

  private final EntityInsertionAdapter<NotificationEventEntity> __insertionAdapterOfNotificationEventEntity;

  private final EntityInsertionAdapter<LifecycleNotificationEventEntity> __insertionAdapterOfLifecycleNotificationEventEntity;

  private final EntityInsertionAdapter<FenceEnteredEntity> __insertionAdapterOfFenceEnteredEntity;

  private final EntityInsertionAdapter<BeaconLostEntity> __insertionAdapterOfBeaconLostEntity;

  private final EntityInsertionAdapter<LifecycleEventEntity> __insertionAdapterOfLifecycleEventEntity;

  private final EntityInsertionAdapter<LocationDetailsEntity> __insertionAdapterOfLocationDetailsEntity;

  private final EntityInsertionAdapter<FenceExitedEntity> __insertionAdapterOfFenceExitedEntity;

  private final EntityInsertionAdapter<PendingFenceEntity> __insertionAdapterOfPendingFenceEntity;

  private final EntityInsertionAdapter<PendingBeaconEntity> __insertionAdapterOfPendingBeaconEntity;

  private final EntityInsertionAdapter<AppInfoEntity> __insertionAdapterOfAppInfoEntity;

  private final EntityInsertionAdapter<AppStateEntity> __insertionAdapterOfAppStateEntity;

  private final EntityInsertionAdapter<DeviceInfoEntity> __insertionAdapterOfDeviceInfoEntity;

  private final EntityInsertionAdapter<ZoneInfoEntity> __insertionAdapterOfZoneInfoEntity;

  private final EntityDeletionOrUpdateAdapter<BeaconDetectedEntity> __deletionAdapterOfBeaconDetectedEntity;

  /**
   * Fills each list in _map with beacon-lost rows whose correspondingNotificationId equals that
   * list's key. Keys with no matching rows keep their list unchanged. An empty map returns without
   * running a query.
   */
  private void loadBeaconLostGroups(
      final LongSparseArray<ArrayList<BeaconLostWithRelationships>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one query's bind parameters: load them in chunks.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Each chunk holds at most MAX_BIND_PARAMETER_CNT keys, which is 999. For example, 2,100
      // keys are loaded as chunks of 999, 999 and 102. Every chunk shares the caller's list
      // instances, so results still land in _map.
      LongSparseArray<ArrayList<BeaconLostWithRelationships>> _tmpInnerMap = new LongSparseArray<ArrayList<BeaconLostWithRelationships>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          loadBeaconLostGroups(_tmpInnerMap);
          // The chunk just passed has been fully filled, so the next keys go into a new map
          // instead of being added to it.
          _tmpInnerMap = new LongSparseArray<ArrayList<BeaconLostWithRelationships>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Loads the final partial chunk. It is skipped when the key count is an exact multiple of
      // the chunk size.
      if (_tmpIndex > 0) {
        loadBeaconLostGroups(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `correspondingNotificationId`,`beaconId`,`beaconName`,`proximity`,`dwellTime`,`eventTime`,`localEventTime`,`triggerId` FROM `event_beacon_lost` WHERE `correspondingNotificationId` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The bind count must equal the number of placeholders appended above, one per key.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(database, _stmt, true, null);
    try {
      final int itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "correspondingNotificationId");
      // If the result has no key column, no row can be matched to a list, so all lists stay as
      // they were.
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
      LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocation = new LongSparseArray<ArrayList<LocationDetailsEntity>>();
      LongSparseArray<AppStateEntity> _collectionAppState = new LongSparseArray<AppStateEntity>();
      // First pass: collect the distinct triggerIds so locations and app states are each loaded
      // once for all rows, not once per row. Location lists are created up front, so a trigger
      // with no locations still ends up with an empty list. App states are seeded with null, so a
      // trigger with no app state stays null.
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_cursorIndexOfTriggerId);
        ArrayList<LocationDetailsEntity> _tmpLocationCollection = _collectionLocation.get(_tmpKey);
        if (_tmpLocationCollection == null) {
          _tmpLocationCollection = new ArrayList<LocationDetailsEntity>();
          _collectionLocation.put(_tmpKey, _tmpLocationCollection);
        }
        final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTriggerId);
        _collectionAppState.put(_tmpKey_1, null);
      }
      // Rewind to before the first row so the second pass sees every row again.
      _cursor.moveToPosition(-1);
      // Both relation maps must be filled before the second pass, because that pass only reads
      // from them.
      loadLocations(_collectionLocation);
      loadAppStatesByTrigger(_collectionAppState);
      while (_cursor.moveToNext()) {
        final long _tmpKey_2 = _cursor.getLong(itemKeyIndex);
        // Rows whose key has no list in _map are skipped.
        final ArrayList<BeaconLostWithRelationships> _tmpRelation = _map.get(_tmpKey_2);
        if (_tmpRelation != null) {
          final BeaconLostEntity _tmpBeaconLost;
          // A row whose columns are all NULL gives a null entity, but its relation object is still
          // added.
          if (_cursor.isNull(_cursorIndexOfCorrespondingNotificationId) && _cursor.isNull(_cursorIndexOfBeaconId) && _cursor.isNull(_cursorIndexOfBeaconName) && _cursor.isNull(_cursorIndexOfProximity) && _cursor.isNull(_cursorIndexOfDwellTime) && _cursor.isNull(_cursorIndexOfEventTime) && _cursor.isNull(_cursorIndexOfLocalEventTime) && _cursor.isNull(_cursorIndexOfTriggerId)) {
            _tmpBeaconLost = null;
          } else {
            final long _tmpCorrespondingNotificationId;
            // Primitive columns such as this one are read without a NULL check.
            _tmpCorrespondingNotificationId = _cursor.getLong(_cursorIndexOfCorrespondingNotificationId);
            final UUID _tmpBeaconId;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfBeaconId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfBeaconId);
            }
            _tmpBeaconId = uuidConverter.parseUuid(_tmp);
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
            _tmpProximity = proximityConverter.parseProximity(_tmp_1);
            final long _tmpDwellTime;
            _tmpDwellTime = _cursor.getLong(_cursorIndexOfDwellTime);
            final Instant _tmpEventTime;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfEventTime)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfEventTime);
            }
            _tmpEventTime = instantConverter.parseInstant(_tmp_2);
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
          // Every beacon-lost row with the same triggerId gets the same list instance.
          final ArrayList<LocationDetailsEntity> _tmpLocation = _collectionLocation.get(_cursor.getLong(_cursorIndexOfTriggerId));
          final ArrayList<LocationDetailsEntity> _tmpLocationCollection_1;
          if (_tmpLocation != null) {
            _tmpLocationCollection_1 = _tmpLocation;
          } else {
            _tmpLocationCollection_1 = new ArrayList<LocationDetailsEntity>();
          }
          final AppStateEntity _tmpAppStateCollection;
          // This is null when no app state row exists for the trigger.
          _tmpAppStateCollection = _collectionAppState.get(_cursor.getLong(_cursorIndexOfTriggerId));
          _tmpRelation.add(new BeaconLostWithRelationships(_tmpBeaconLost,_tmpLocationCollection_1,_tmpAppStateCollection));
        }
      }
    } finally {
      _cursor.close();
    }
  }

  @Override
  public Object insertBeaconLostEvent(final BeaconLostEntity beaconLostEntity,
      Continuation<? super Long> $completion) {
    // Runs off the caller's thread as a transactional write and returns the new row id.
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        database.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfBeaconLostEntity.insertAndReturnId(beaconLostEntity);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTriggerChain(final PendingBeaconEntity pendingBeaconEntity,
      Continuation<? super Long> $completion) {
    // Returns the row id of the inserted PendingBeaconEntity.
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        database.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfPendingBeaconEntity.insertAndReturnId(pendingBeaconEntity);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertFenceTrigger(final LocationDetailsEntity locationDetailsEntity,
      Continuation<? super Unit> $completion) {
    // Inserts a single LocationDetailsEntity in its own transaction.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __insertionAdapterOfLocationDetailsEntity.insert(locationDetailsEntity);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertBeacon(final AppInfoEntity appInfoEntity,
      Continuation<? super Unit> $completion) {
    // Inserts an AppInfoEntity, not a beacon, despite the method name.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __insertionAdapterOfAppInfoEntity.insert(appInfoEntity);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertRegion(final FenceExitedEntity fenceExitedEntity,
      Continuation<? super Long> $completion) {
    // Returns the row id of the inserted FenceExitedEntity.
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        database.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfFenceExitedEntity.insertAndReturnId(fenceExitedEntity);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertSpatial(final DeviceInfoEntity deviceInfoEntity,
      Continuation<? super Unit> $completion) {
    // Inserts a DeviceInfoEntity in its own transaction.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __insertionAdapterOfDeviceInfoEntity.insert(deviceInfoEntity);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * This is the only blocking write here. It runs on the calling thread, so it must not be called
   * from the main thread.
   */
  @Override
  public void insertProximity(final AppStateEntity appStateEntity) {
    // Throws if called from a coroutine context inherited from a suspending transaction. A
    // blocking write there would not join that transaction.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      __insertionAdapterOfAppStateEntity.insert(appStateEntity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public Object insertEvent(final ZoneInfoEntity zoneInfoEntity,
      Continuation<? super Unit> $completion) {
    // Inserts a ZoneInfoEntity in its own transaction.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __insertionAdapterOfZoneInfoEntity.insert(zoneInfoEntity);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteDeletables(final List<BeaconDetectedEntity> deletables,
      Continuation<? super Unit> $completion) {
    // Every entity in the list is deleted inside one transaction, so either all are deleted or
    // none are. An empty list changes nothing.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          __deletionAdapterOfBeaconDetectedEntity.handleMultiple(deletables);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertPendingEventInTransaction(final PendingEvent event,
      Continuation<? super Unit> $completion) {
    // Wraps the BasePointDao implementation in one suspending transaction, so all of its DAO calls
    // commit or roll back together.
    return RoomDatabaseKt.withTransaction(database, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        // Calls the superclass version explicitly. Calling this override again would recurse into
        // a new transaction forever.
        return PointDao.super.insertPendingEventInTransaction(event, __cont);
      }
    }, $completion);
  }

  @Override
  public Object getBeaconLostEventsBefore(final Instant timeStamp,
      Continuation<? super List<BeaconLostWithRelationships>> $completion) {
    // Strictly earlier than timeStamp. A row whose eventTime equals timeStamp is not returned.
    final String _sql = "SELECT * FROM event_beacon_lost WHERE eventTime < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = instantConverter.formatInstant(timeStamp);
    // A null timestamp binds NULL. In SQL, eventTime < NULL is never true, so no rows are
    // returned.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    // The signal lets cancelling the coroutine also cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<List<BeaconLostWithRelationships>>() {
      @Override
      public List<BeaconLostWithRelationships> call() throws Exception {
        // The main query and the relation queries run in one transaction, so they read a
        // consistent set of rows.
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, true, null);
          try {
            final int _cursorIndexOfCorrespondingNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "correspondingNotificationId");
            final int _cursorIndexOfBeaconId = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconId");
            final int _cursorIndexOfBeaconName = CursorUtil.getColumnIndexOrThrow(_cursor, "beaconName");
            final int _cursorIndexOfProximity = CursorUtil.getColumnIndexOrThrow(_cursor, "proximity");
            final int _cursorIndexOfDwellTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dwellTime");
            final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
            final int _cursorIndexOfLocalEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localEventTime");
            final int _cursorIndexOfTriggerId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerId");
            LongSparseArray<ArrayList<LocationDetailsEntity>> _collectionLocation = new LongSparseArray<ArrayList<LocationDetailsEntity>>();
            LongSparseArray<AppStateEntity> _collectionAppState = new LongSparseArray<AppStateEntity>();
            // First pass: collect triggerIds and create empty location lists and null app-state
            // slots. This works the same way as in loadBeaconLostGroups.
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
            // Rewind so the second pass builds a result for every row.
            _cursor.moveToPosition(-1);
            loadLocations(_collectionLocation);
            loadAppStatesByTrigger(_collectionAppState);
            // Sized to the row count, since the result holds exactly one item per row.
            final List<BeaconLostWithRelationships> _result = new ArrayList<BeaconLostWithRelationships>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final BeaconLostWithRelationships _item;
              final long _tmpKey_2;
              final BeaconLostEntity _tmpBeaconLost;
              // A row whose columns are all NULL gives a null entity, but it still adds an item
              // with its relations.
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
                _tmpBeaconId = uuidConverter.parseUuid(_tmp_1);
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
                _tmpProximity = proximityConverter.parseProximity(_tmp_2);
                final long _tmpDwellTime;
                _tmpDwellTime = _cursor.getLong(_cursorIndexOfDwellTime);
                final Instant _tmpEventTime;
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfEventTime)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getLong(_cursorIndexOfEventTime);
                }
                _tmpEventTime = instantConverter.parseInstant(_tmp_3);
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
              // Rows that share a triggerId share the same location list instance.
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
              // This is null when no app state was found for the trigger.
              _tmpAppStateCollection = _collectionAppState.get(_tmpKey_3);
              _item = new BeaconLostWithRelationships(_tmpBeaconLost,_tmpLocationCollection_1,_tmpAppStateCollection);
              _result.add(_item);
            }
            database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            // The statement is acquired outside the callable and released only here, after the
            // cursor is closed. The callable must therefore run at most once.
            _statement.release();
          }
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getPendingFenceByEventId(final long eventId,
      Continuation<? super PendingFenceWithRelationships> $completion) {
    // eventId is bound as a long, so there is no NULL case for this query.
    final String _sql = "SELECT * FROM pending_fence WHERE eventId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<PendingFenceWithRelationships>() {
      @Override
      public PendingFenceWithRelationships call() throws Exception {
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, true, null);
          try {
            final int _cursorIndexOfTriggerChainId = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerChainId");
            final int _cursorIndexOfSpatialObject = CursorUtil.getColumnIndexOrThrow(_cursor, "spatialObject");
            final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
            LongSparseArray<ZoneInfoEntity> _collectionZones = new LongSparseArray<ZoneInfoEntity>();
            LongSparseArray<ArrayList<FenceEnteredWithRelationships>> _collectionFenceEntries = new LongSparseArray<ArrayList<FenceEnteredWithRelationships>>();
            // Keys are collected from every matching row, so relations are loaded for all of them,
            // even though only the first row is returned.
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfEventId);
              // Zones are seeded with null, so an event with no zone row yields a null zone.
              _collectionZones.put(_tmpKey, null);
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfEventId);
              ArrayList<FenceEnteredWithRelationships> _tmpFenceEntriesCollection = _collectionFenceEntries.get(_tmpKey_1);
              if (_tmpFenceEntriesCollection == null) {
                _tmpFenceEntriesCollection = new ArrayList<FenceEnteredWithRelationships>();
                // Each event gets a fence-entry list up front, so an event with no entries still
                // gets an empty list.
                _collectionFenceEntries.put(_tmpKey_1, _tmpFenceEntriesCollection);
              }
            }
            // Rewind so moveToFirst below reads from the first row.
            _cursor.moveToPosition(-1);
            loadZones(_collectionZones);
            loadFenceEnteredEvents(_collectionFenceEntries);
            final PendingFenceWithRelationships _result;
            // Only the first row is used. No rows gives a null result, and any extra rows are
            // ignored.
            if(_cursor.moveToFirst()) {
              final PendingFenceEntity _tmpFence;
              // A row whose columns are all NULL gives a null fence, but it still gets a relations
              // object.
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
                _tmpTriggerChainId = uuidConverter.parseUuid(_tmp);
                final ISpatialObject _tmpSpatialObject;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfSpatialObject)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getString(_cursorIndexOfSpatialObject);
                }
                // The stored JSON text is turned back into the spatial object here.
                _tmpSpatialObject = spatialObjectConverter.parseSpatialObject(_tmp_1);
                final long _tmpEventId;
                _tmpEventId = _cursor.getLong(_cursorIndexOfEventId);
                _tmpFence = new PendingFenceEntity(_tmpTriggerChainId,_tmpSpatialObject,_tmpEventId);
              }
              final ZoneInfoEntity _tmpZoneCollection;
              _tmpZoneCollection = _collectionZones.get(_cursor.getLong(_cursorIndexOfEventId));
              final ArrayList<FenceEnteredWithRelationships> _tmpFenceEntriesCollection_1;
              // When loadFenceEnteredEvents adds nothing, this is the empty list created in the
              // first pass.
              final ArrayList<FenceEnteredWithRelationships> _tmpFenceEntries = _collectionFenceEntries.get(_cursor.getLong(_cursorIndexOfEventId));
              if (_tmpFenceEntries != null) {
                _tmpFenceEntriesCollection_1 = _tmpFenceEntries;
              } else {
                _tmpFenceEntriesCollection_1 = new ArrayList<FenceEnteredWithRelationships>();
              }
              _result = new PendingFenceWithRelationships(_tmpFence,_tmpZoneCollection,_tmpFenceEntriesCollection_1);
            } else {
              _result = null;
            }
            database.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }
}
