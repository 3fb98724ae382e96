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
import au.com.melmeren.point.data.dbmodel.AppInfoEntity;
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity;
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity;
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleEventWithRelationships;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationWithRelationships;
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity;
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity;
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity;
import au.com.melmeren.point.data.dbmodel.StringMapConverter;
import au.com.melmeren.point.model.NotificationType;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import kotlin.coroutines.Continuation;

import org.threeten.bp.Instant;

/**
 * Room DAO over the notification tables. Each suspend read binds its arguments up front, runs the
 * query through CoroutinesRoom and resumes the continuation with the mapped entity, or with null
 * when no row matches.
 */
public final class PointDao extends BasePointDao {

	private final UuidConverter uuidConverter = new UuidConverter();

	private final NotificationTypeConverter notificationTypeConverter = new NotificationTypeConverter();

	private final InstantConverter instantConverter = new InstantConverter();

	private final ProximityConverter proximityConverter = new ProximityConverter();

	private final MetaDataMapper mapConverter = new MetaDataMapper();

	private final RoomDatabase db;

	private final EntityInsertionAdapter<FenceEnteredEntity> fenceEnteredEntityInsertionAdapter;

	private final EntityInsertionAdapter<LocationDetailsEntity> locationDetailsEntityInsertionAdapter;

	private final EntityInsertionAdapter<FenceExitedEntity> fenceExitedEntityInsertionAdapter;

	private final EntityInsertionAdapter<PendingFenceEntity> pendingFenceEntityInsertionAdapter;

	private final EntityInsertionAdapter<AppInfoEntity> appInfoEntityInsertionAdapter;

	@Override
	public Object getLifecycleByNotificationId(long notificationId, Continuation<? super LifecycleNotificationWithRelationships> continuation) {
		final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE notificationId = ?",
				1);
		statement.bindLong(1, notificationId);
		CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
		// The transaction flag is true because the notification row and its three relations are
		// read by separate queries. Running them in one transaction keeps them consistent with
		// each other.
		return CoroutinesRoom.execute(db, true, cancellationSignal, new Callable<LifecycleNotificationWithRelationships>() {
			@Override
			public LifecycleNotificationWithRelationships call() throws Exception {
				// The transaction is opened inside the callable, so every relation query runs on
				// the same connection as the main query.
				db.beginTransaction();
				LifecycleNotificationWithRelationships result;
				try {
					LifecycleNotificationEventEntity event = null;
					result = null;
					Cursor cursor = DBUtil.query(db, statement, true, null);
					try {
						int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
						int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
						int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
						int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
						int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
						int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
						int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
						LongSparseArray<AppInfoEntity> appInfos = new LongSparseArray<>();
						LongSparseArray<DeviceInfoEntity> deviceInfos = new LongSparseArray<>();
						LongSparseArray<LifecycleEventWithRelationships> lifecycleEvents = new LongSparseArray<>();
						// Collect the keys first so the related rows can be loaded in bulk
						while (cursor.moveToNext()) {
							// The same notification id is used as the key in all three maps.
							// Duplicate ids collapse into one entry, and the null values mark keys
							// still to be loaded.
							appInfos.put(cursor.getLong(notificationIdIndex), null);
							deviceInfos.put(cursor.getLong(notificationIdIndex), null);
							lifecycleEvents.put(cursor.getLong(notificationIdIndex), null);
						}
						// Rewinds the cursor that the key-collection loop ran to the end.
						cursor.moveToPosition(-1);
						// The relation maps are filled before any row is mapped, so the lookups
						// below find loaded values. Keys with no related row stay null.
						loadAppInfos(appInfos);
						loadDeviceInfos(deviceInfos);
						loadLifecycleEvents(lifecycleEvents);
						// Only the first row is used. Any further rows with the same id are
						// ignored.
						if (cursor.moveToFirst()) {
							// The entity is built only when at least one column is non-null.
							// Otherwise the result is still created, but with a null event.
							if (!cursor.isNull(notificationIdIndex) || !cursor.isNull(notificationTypeIndex)
									|| !cursor.isNull(installRefIndex) || !cursor.isNull(projectIdIndex)
									|| !cursor.isNull(retryCountIndex) || !cursor.isNull(submissionTimeIndex)
									|| !cursor.isNull(lifecycleIdIndex)) {
								String typeValue = cursor.isNull(notificationTypeIndex) ? null
										: cursor.getString(notificationTypeIndex);
								NotificationType type = notificationTypeConverter.toNotificationType(typeValue);
								String installRefValue = cursor.isNull(installRefIndex) ? null
										: cursor.getString(installRefIndex);
								UUID installRef = uuidConverter.toUuid(installRefValue);
								String projectIdValue = cursor.isNull(projectIdIndex) ? null
										: cursor.getString(projectIdIndex);
								UUID projectId = uuidConverter.toUuid(projectIdValue);
								int retryCount = cursor.getInt(retryCountIndex);
								Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
										: Long.valueOf(cursor.getLong(submissionTimeIndex));
								Instant submissionTime = instantConverter.toInstant(submissionTimeValue);
								String lifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null
										: cursor.getString(lifecycleIdIndex);
								UUID lifecycleId = uuidConverter.toUuid(lifecycleIdValue);
								event = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionTime, lifecycleId);
								// The id is not a constructor argument, so it is set after
								// construction.
								event.setNotificationId(cursor.getLong(notificationIdIndex));
							}
							AppInfoEntity appInfo = appInfos.get(cursor.getLong(notificationIdIndex));
							DeviceInfoEntity deviceInfo = deviceInfos.get(cursor.getLong(notificationIdIndex));
							LifecycleEventWithRelationships lifecycleEvent = lifecycleEvents.get(cursor.getLong(notificationIdIndex));
							result = new LifecycleNotificationWithRelationships(event, appInfo, deviceInfo, lifecycleEvent);
						}
						// Marked successful only after all reads finish. An exception skips this
						// line, and endTransaction then rolls back.
						db.setTransactionSuccessful();
					} finally {
						cursor.close();
						// The statement was acquired outside the callable and is released here
						// once it has run, so it must not be reused afterwards.
						statement.release();
					}
				} finally {
					db.endTransaction();
				}
				return result;
			}
		}, continuation);
	}

	@Override
	public Object getEventByTriggerChainAndType(UUID triggerChainId, NotificationType notificationType,
			Continuation<? super NotificationEventEntity> continuation) {
		final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM notification_event_entity WHERE triggerChainId = ? AND notificationType = ?",
				2);
		// A null UUID binds SQL NULL. `triggerChainId = NULL` never matches a row, so a null
		// argument always yields a null result.
		String triggerChainIdValue = uuidConverter.fromUuid(triggerChainId);
		if (triggerChainIdValue == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, triggerChainIdValue);
		}
		String notificationTypeValue = notificationTypeConverter.fromNotificationType(notificationType);
		if (notificationTypeValue == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, notificationTypeValue);
		}
		CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
		// A single query with no relations, so no transaction is requested.
		return CoroutinesRoom.execute(db, false, cancellationSignal, new Callable<NotificationEventEntity>() {
			@Override
			public NotificationEventEntity call() throws Exception {
				NotificationEventEntity result = null;
				Cursor cursor = DBUtil.query(db, statement, false, null);
				try {
					int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
					int triggerChainIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "triggerChainId");
					int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
					int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
					int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
					int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
					int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
					// Only the first matching row is mapped. Any extra rows with the same chain
					// and type are ignored.
					if (cursor.moveToFirst()) {
						String chainIdValue = cursor.isNull(triggerChainIdIndex) ? null : cursor.getString(triggerChainIdIndex);
						UUID chainId = uuidConverter.toUuid(chainIdValue);
						String typeValue = cursor.isNull(notificationTypeIndex) ? null : cursor.getString(notificationTypeIndex);
						NotificationType type = notificationTypeConverter.toNotificationType(typeValue);
						String installRefValue = cursor.isNull(installRefIndex) ? null : cursor.getString(installRefIndex);
						UUID installRef = uuidConverter.toUuid(installRefValue);
						String projectIdValue = cursor.isNull(projectIdIndex) ? null : cursor.getString(projectIdIndex);
						UUID projectId = uuidConverter.toUuid(projectIdValue);
						int retryCount = cursor.getInt(retryCountIndex);
						Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
								: Long.valueOf(cursor.getLong(submissionTimeIndex));
						Instant submissionTime = instantConverter.toInstant(submissionTimeValue);
						result = new NotificationEventEntity(chainId, type, installRef, projectId, retryCount, submissionTime);
						result.setNotificationId(cursor.getLong(notificationIdIndex));
					}
				} finally {
					cursor.close();
					statement.release();
				}
				return result;
			}
		}, continuation);
	}

	@Override
	public Object getLifecycleByLifecycleId(UUID lifecycleId, Continuation<? super LifecycleNotificationEventEntity> continuation) {
		final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM lifecycle_notification_event_entity WHERE lifecycleId = ?",
				1);
		// A null lifecycleId binds NULL, and `lifecycleId = NULL` matches nothing, so the result
		// is null.
		String lifecycleIdValue = uuidConverter.fromUuid(lifecycleId);
		if (lifecycleIdValue == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, lifecycleIdValue);
		}
		CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(db, false, cancellationSignal, new Callable<LifecycleNotificationEventEntity>() {
			@Override
			public LifecycleNotificationEventEntity call() throws Exception {
				LifecycleNotificationEventEntity result = null;
				Cursor cursor = DBUtil.query(db, statement, false, null);
				try {
					int notificationIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationId");
					int notificationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "notificationType");
					int installRefIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installRef");
					int projectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "projectId");
					int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
					int submissionTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "submissionTime");
					int lifecycleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lifecycleId");
					// Only the first matching row is mapped.
					if (cursor.moveToFirst()) {
						String typeValue = cursor.isNull(notificationTypeIndex) ? null : cursor.getString(notificationTypeIndex);
						NotificationType type = notificationTypeConverter.toNotificationType(typeValue);
						String installRefValue = cursor.isNull(installRefIndex) ? null : cursor.getString(installRefIndex);
						UUID installRef = uuidConverter.toUuid(installRefValue);
						String projectIdValue = cursor.isNull(projectIdIndex) ? null : cursor.getString(projectIdIndex);
						UUID projectId = uuidConverter.toUuid(projectIdValue);
						int retryCount = cursor.getInt(retryCountIndex);
						Long submissionTimeValue = cursor.isNull(submissionTimeIndex) ? null
								: Long.valueOf(cursor.getLong(submissionTimeIndex));
						Instant submissionTime = instantConverter.toInstant(submissionTimeValue);
						String storedLifecycleIdValue = cursor.isNull(lifecycleIdIndex) ? null : cursor.getString(lifecycleIdIndex);
						UUID storedLifecycleId = uuidConverter.toUuid(storedLifecycleIdValue);
						result = new LifecycleNotificationEventEntity(type, installRef, projectId, retryCount, submissionTime, storedLifecycleId);
						result.setNotificationId(cursor.getLong(notificationIdIndex));
					}
				} finally {
					cursor.close();
					statement.release();
				}
				return result;
			}
		}, continuation);
	}

	/**
	 * This DAO declares no type converters that must be supplied from outside.
	 */
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}

	/**
	 * Fills the values of the given map in place, keyed by correspondingNotificationId. Keys with
	 * no app_info row keep their null value. An empty map returns without running a query.
	 */
	private void loadAppInfos(LongSparseArray<AppInfoEntity> appInfos) {
		if (appInfos.isEmpty()) {
			return;
		}
		// SQLite allows at most 999 bind parameters per statement, so larger key sets are loaded in chunks
		if (appInfos.size() > 999) {
			// Example: 2500 keys are loaded as chunks of 999, 999 and then 502. The last one is
			// handled by the remainder check after the loop.
			LongSparseArray<AppInfoEntity> chunk = new LongSparseArray<>(999);
			int limit = appInfos.size();
			int index = 0;
			int chunkSize = 0;
			while (index < limit) {
				chunk.put(appInfos.keyAt(index), null);
				index++;
				chunkSize++;
				if (chunkSize == 999) {
					// The recursive call receives at most 999 keys, so it takes the single-query
					// path below.
					loadAppInfos(chunk);
					// Copies the chunk's loaded values back into the caller's full map.
					appInfos.putAll(chunk);
					chunk = new LongSparseArray<>(999);
					chunkSize = 0;
				}
			}
			// Loads the final partial chunk. Without this step, keys past the last full multiple
			// of 999 would stay null.
			if (chunkSize > 0) {
				loadAppInfos(chunk);
				appInfos.putAll(chunk);
			}
			// Returning here keeps the single-query path from running with more than 999
			// parameters.
			return;
		}
		StringBuilder builder = StringUtil.newStringBuilder();
		builder.append("SELECT `appInfoId`,`correspondingNotificationId`,`customerApplicationId`,`appBuildVersion`,`customEventMetaData`,`minSdkVersion`,`compileSdkVersion`,`targetSdkVersion`,`sdkVersion` FROM `app_info` WHERE `correspondingNotificationId` IN (");
		int argCount = appInfos.size();
		StringUtil.appendPlaceholders(builder, argCount);
		// The argument count must equal the number of placeholders appended above. The keys are
		// bound in the map's key order, starting at index 1.
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.append(")").toString(), argCount);
		int argIndex = 1;
		for (int i = 0; i < appInfos.size(); i++) {
			query.bindLong(argIndex, appInfos.keyAt(i));
			argIndex++;
		}
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int keyIndex = CursorUtil.getColumnIndex(cursor, "correspondingNotificationId");
			// getColumnIndex returns -1 when the column is absent. In that case nothing is loaded
			// and every value stays null.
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
				// Rows for keys that were not requested are skipped. During chunking, the map
				// checked here is the chunk.
				if (appInfos.containsKey(key)) {
					long correspondingNotificationId = cursor.getLong(correspondingNotificationIdIndex);
					String customerApplicationId = cursor.isNull(customerApplicationIdIndex) ? null : cursor.getString(customerApplicationIdIndex);
					String appBuildVersion = cursor.isNull(appBuildVersionIndex) ? null : cursor.getString(appBuildVersionIndex);
					String customEventMetaDataValue = cursor.isNull(customEventMetaDataIndex) ? null : cursor.getString(customEventMetaDataIndex);
					Map<String, String> customEventMetaData = StringMapConverter.toMap(customEventMetaDataValue);
					String minSdkVersion = cursor.isNull(minSdkVersionIndex) ? null : cursor.getString(minSdkVersionIndex);
					String compileSdkVersion = cursor.isNull(compileSdkVersionIndex) ? null : cursor.getString(compileSdkVersionIndex);
					String targetSdkVersion = cursor.isNull(targetSdkVersionIndex) ? null : cursor.getString(targetSdkVersionIndex);
					String sdkVersion = cursor.isNull(sdkVersionIndex) ? null : cursor.getString(sdkVersionIndex);
					AppInfoEntity appInfo = new AppInfoEntity(correspondingNotificationId, customerApplicationId, appBuildVersion,
							customEventMetaData, minSdkVersion, compileSdkVersion, targetSdkVersion, sdkVersion);
					appInfo.setAppInfoId(cursor.getLong(appInfoIdIndex));
					// If several app_info rows share one notification id, the last row read
					// overwrites the earlier ones.
					appInfos.put(key, appInfo);
				}
			}
		} finally {
			cursor.close();
		}
	}
}
