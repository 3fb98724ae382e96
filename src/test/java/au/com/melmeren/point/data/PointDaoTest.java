/*
 * Round-trips notifications and pending events through the Room database's DAO under Robolectric,
 * and checks that a version 1 file is upgraded on open. Each test opens the database through the
 * RainbowNotificationsDb singleton and runs the suspend DAO methods blocking via await, so saves
 * finish before reads start. closeDb runs after every test and, besides closing, clears the
 * singleton's static instance, so the next getDatabase builds a new database; the migration test
 * depends on this to reopen a file it has rewritten. The fixtures shared by the notifications are
 * fields, so equality checks compare identical parts.
 */
package au.com.melmeren.point.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.point.data.dbmodel.NotificationWithRelationships;
import au.com.melmeren.point.model.DeviceInfo;
import au.com.melmeren.point.model.EventNotification;
import au.com.melmeren.point.model.LifecycleNotification;
import au.com.melmeren.point.model.NotificationType;
import au.com.melmeren.point.model.NotificationZoneInfo;
import au.com.melmeren.point.model.PendingEvent;
import au.com.melmeren.point.model.RealLocationDetails;
import au.com.melmeren.point.model.TriggerEvent;
import au.com.melmeren.point.model.TriggerEventNotification;
import au.com.melmeren.point.net.engine.AppInfo;
import au.com.melmeren.point.net.engine.AppRunState;
import au.com.melmeren.point.net.engine.AppState;
import au.com.melmeren.point.net.engine.LocationPermission;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.Instant;

@RunWith(RobolectricTestRunner.class)
public class PointDaoTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final AppState appState = new AppState(LocationPermission.ALWAYS, 80, null, AppRunState.FOREGROUND, false);
    private final AppInfo appInfo = new AppInfo("app", "1.0", Collections.emptyMap(), "21", "35", "35", "15.4.2");
    private final DeviceInfo deviceInfo = new DeviceInfo("Android", "15", "Pixel");
    private final NotificationZoneInfo zoneInfo = new NotificationZoneInfo(UUID.randomUUID(), "Zone", Collections.singletonMap("k", "v"));
    /**
     * Set by whichever test opens the database; stays null when a test fails before that, which
     * closeDb tolerates.
     */
    private RainbowNotificationsDb db;

    /**
     * Clearing the private static instance by reflection is what forces getDatabase to build a new
     * database instead of returning the closed one.
     */
    @After
    public void closeDb() throws Exception {
        if (db != null) db.close();
        Field instance = RainbowNotificationsDb.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Every table used here is reached through appStateDao, so this one DAO serves all the tests.
     */
    private BasePointDao openDao() {
        db = RainbowNotificationsDb.getDatabase(context);
        return db.appStateDao();
    }

    /**
     * Runs one suspend DAO call to completion on the calling thread: runBlocking hands its
     * continuation to the lambda, which passes it on as the DAO method's last argument, and the
     * call's result becomes await's return value.
     */
    private static <T> T await(kotlin.jvm.functions.Function1<kotlin.coroutines.Continuation<? super T>, Object> call) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    /**
     * Builds a fence-entered event holding one location stamped with the given time, so each test
     * picks the instants its events carry.
     */
    private TriggerEvent.FenceEnteredEvent fenceEntered(Instant time) {
        RealLocationDetails location = new RealLocationDetails(151.2, -33.8, 5f, time, 10.0, null, 90f, null);
        return new TriggerEvent.FenceEnteredEvent(UUID.randomUUID(), "Fence", Collections.singletonList(location), appState, time, "2024-01-01T10:00:00.000");
    }

    @Test
    public void triggerEventIsStoredAndReadByChainIdAndType() throws Exception {
        BasePointDao dao = openDao();
        UUID chainId = UUID.randomUUID();
        TriggerEventNotification notification = new TriggerEventNotification(NotificationType.ENTRY, appInfo,
                Collections.singletonList(fenceEntered(Instant.ofEpochMilli(1000))), UUID.randomUUID(), UUID.randomUUID(),
                deviceInfo, Instant.ofEpochMilli(2000), chainId, zoneInfo, 0);

        await(c -> dao.save(notification, c));

        // The lookup needs both the trigger chain id and the notification type; the stored row is
        // turned back into a notification before comparing.
        NotificationWithRelationships stored = await(c -> dao.getEventByTriggerChainAndType(chainId, NotificationType.ENTRY, c));
        TriggerEventNotification read = stored.toTriggerEventNotification();
        assertEquals(notification.getTriggerEvents(), read.getTriggerEvents());
        assertEquals(appInfo, read.getAppInfo());
        assertEquals(deviceInfo, read.getDeviceInfo());
        assertEquals(zoneInfo.getId(), read.getZoneInfo().getId());
        // Only an ENTRY was saved for this chain, so the EXIT lookup returns null, showing the
        // type is part of the match.
        assertNull(await(c -> dao.getEventByTriggerChainAndType(chainId, NotificationType.EXIT, c)));
    }

    @Test
    public void exitAndBeaconEventsAreStoredAndReadByChainIdAndType() throws Exception {
        BasePointDao dao = openDao();
        // This location leaves different optional arguments null than fenceEntered does, so both
        // set and null values pass through the columns.
        RealLocationDetails location = new RealLocationDetails(151.2, -33.8, 5f, Instant.ofEpochMilli(7000), null, null, null, 1.5f);
        UUID beaconChain = UUID.randomUUID();
        TriggerEvent.BeaconDetectedEvent detected = new TriggerEvent.BeaconDetectedEvent(UUID.randomUUID(), "Beacon", Proximity.Near,
                Collections.singletonList(location), appState, Instant.ofEpochMilli(7000), "2024-01-01T10:00:07.000");
        TriggerEvent.BeaconLostEvent lost = new TriggerEvent.BeaconLostEvent(UUID.randomUUID(), "Beacon", Proximity.Far, 60_000L,
                Collections.singletonList(location), appState, Instant.ofEpochMilli(8000), "2024-01-01T10:00:08.000");
        TriggerEvent.FenceExitedEvent exited = new TriggerEvent.FenceExitedEvent(UUID.randomUUID(), "Fence", 120.0, 100.0, 30_000L,
                Collections.singletonList(location), appState, Instant.ofEpochMilli(9000), "2024-01-01T10:00:09.000");
        // Entry and exit share one chain id, so the later lookups by type must tell them apart.
        TriggerEventNotification entry = new TriggerEventNotification(NotificationType.ENTRY, appInfo, Collections.singletonList(detected),
                UUID.randomUUID(), UUID.randomUUID(), deviceInfo, Instant.ofEpochMilli(7100), beaconChain, zoneInfo, 0);
        // The exit holds two events and a retry count of 1, against 0 on the entry.
        TriggerEventNotification exit = new TriggerEventNotification(NotificationType.EXIT, appInfo, Arrays.asList(lost, exited),
                UUID.randomUUID(), UUID.randomUUID(), deviceInfo, Instant.ofEpochMilli(9100), beaconChain, zoneInfo, 1);

        await(c -> dao.save(entry, c));
        await(c -> dao.save(exit, c));

        NotificationWithRelationships storedEntry = await(c -> dao.getEventByTriggerChainAndType(beaconChain, NotificationType.ENTRY, c));
        assertEquals(entry.getTriggerEvents(), storedEntry.toTriggerEventNotification().getTriggerEvents());
        NotificationWithRelationships storedExit = await(c -> dao.getEventByTriggerChainAndType(beaconChain, NotificationType.EXIT, c));
        TriggerEventNotification readExit = storedExit.toTriggerEventNotification();
        // Compared as sets, so the test does not depend on the order in which the two events come
        // back.
        assertEquals(new HashSet<>(exit.getTriggerEvents()), new HashSet<>(readExit.getTriggerEvents()));
        assertEquals(zoneInfo, readExit.getZoneInfo());
        // The retry count read back is the exit's 1, not the entry's 0.
        assertEquals(1, readExit.getRetryCount());
    }

    @Test
    public void lifecycleNotificationIsStoredAndReadBack() throws Exception {
        BasePointDao dao = openDao();
        TriggerEvent.SdkInitEvent event = new TriggerEvent.SdkInitEvent(appState, Instant.ofEpochMilli(3000), "2024-01-01T10:00:03.000");
        LifecycleNotification notification = new LifecycleNotification(NotificationType.LIFECYCLE, appInfo,
                Collections.singletonList(event), UUID.randomUUID(), deviceInfo, UUID.randomUUID(), Instant.ofEpochMilli(4000), 0, UUID.randomUUID());

        await(c -> dao.save(notification, c));

        // Exactly the saved lifecycle notification comes back, compared with its own equals.
        List<? extends EventNotification> stored = await(c -> dao.getScheduledNotifications(c));
        assertEquals(Collections.singletonList(notification), stored);
    }

    @Test
    public void pendingEventsAreListedAndDeletedOnceSent() throws Exception {
        BasePointDao dao = openDao();
        PendingEvent.PendingFenceEvent pending = new PendingEvent.PendingFenceEvent(zoneInfo, UUID.randomUUID(),
                new Fence("fence-1"), Collections.singletonList(fenceEntered(Instant.ofEpochMilli(5000))));

        await(c -> dao.persist(pending, c));
        List<PendingEvent.PendingFenceEvent> listed = await(c -> dao.getPendingFenceEvents(c));
        assertEquals(1, listed.size());
        assertEquals(pending.getTriggerChainId(), listed.get(0).getTriggerChainId());
        assertEquals(pending.getFenceEntryEvents(), listed.get(0).getFenceEntryEvents());

        await(c -> dao.deletePendingEvent(pending, c));
        // Deleting the event leaves the fence list empty; the cast gives await's inferred result a
        // List type so isEmpty can be called.
        assertTrue(((List<?>) await(c -> dao.getPendingFenceEvents(c))).isEmpty());

        // The beacon event reuses the location list of a fence-entered event built at the same
        // instant.
        TriggerEvent.BeaconDetectedEvent detected = new TriggerEvent.BeaconDetectedEvent(UUID.randomUUID(), "Beacon", Proximity.Immediate,
                fenceEntered(Instant.ofEpochMilli(5500)).getLocations(), appState, Instant.ofEpochMilli(5500), "2024-01-01T10:00:05.500");
        PendingEvent.PendingBeaconEvent beacon = new PendingEvent.PendingBeaconEvent(zoneInfo, UUID.randomUUID(), new Beacon(), detected);
        await(c -> dao.persist(beacon, c));
        List<PendingEvent.PendingBeaconEvent> beacons = await(c -> dao.getPendingBeaconEvents(c));
        assertEquals(1, beacons.size());
        assertEquals(detected, beacons.get(0).getBeaconDetected());

        // Deletes the copy read back from the database rather than the object that was persisted.
        await(c -> dao.deletePendingEvent(beacons.get(0), c));
        assertTrue(((List<?>) await(c -> dao.getPendingBeaconEvents(c))).isEmpty());
    }

    @Test
    public void clearAllDataEmptiesTables() throws Exception {
        db = RainbowNotificationsDb.getDatabase(context);
        BasePointDao dao = db.appStateDao();
        await(c -> dao.persist(new PendingEvent.PendingFenceEvent(zoneInfo, UUID.randomUUID(), new Fence("fence-2"),
                Collections.singletonList(fenceEntered(Instant.ofEpochMilli(6000)))), c));

        // Room refuses to clear tables on the main thread.
        Executors.newSingleThreadExecutor().submit(() -> db.clearAllData()).get();

        // The get call above blocks until clearAllData has finished, so this read already sees the
        // emptied table.
        assertTrue(((List<?>) await(c -> dao.getPendingFenceEvents(c))).isEmpty());
    }

    /**
     * Writes a version 1 app_state table into the current database file and checks that reopening
     * keeps its row and adds the new column.
     */
    @Test
    public void migrationFromVersion1OpensOldDatabase() throws Exception {
        db = RainbowNotificationsDb.getDatabase(context);
        // Opening a writable database makes sure the file exists on disk before its path is read.
        db.getOpenHelper().getWritableDatabase();
        String path = db.getOpenHelper().getWritableDatabase().getPath();
        // Closes the database and clears the singleton, so the file can be edited directly and the
        // next getDatabase opens it afresh.
        closeDb();
        // Turn app_state back into its version 1 shape, keyed by trigger, and store one row.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE app_state");
        old.execSQL("CREATE TABLE app_state(correspondingTriggerId INTEGER NOT NULL, locationPermission TEXT NOT NULL, "
                + "batteryLevel INTEGER NOT NULL, lastRuleUpdate INTEGER, viewState TEXT NOT NULL, appStateId INTEGER NOT NULL, "
                + "PRIMARY KEY (correspondingTriggerId))");
        // Values follow the column order: trigger 7, permission, battery 55, no rule update, view
        // state, app state id 3.
        old.execSQL("INSERT INTO app_state VALUES (7, 'ALWAYS', 55, NULL, 'BACKGROUND', 3)");
        // Marking the file as version 1 makes the next open treat it as older than the current
        // schema and upgrade it.
        old.setVersion(1);
        old.close();

        // This open upgrades the rewritten file before the query runs.
        db = RainbowNotificationsDb.getDatabase(context);
        try (Cursor cursor = db.getOpenHelper().getWritableDatabase()
                .query("SELECT appStateId, batteryLevel, foregroundServiceEnabled FROM app_state WHERE correspondingTriggerId = 7")) {
            assertTrue(cursor.moveToFirst());
            // The migrated row keeps app state id 3 and battery 55 from the old table.
            assertEquals(3, cursor.getLong(0));
            assertEquals(55, cursor.getInt(1));
            // foregroundServiceEnabled did not exist in version 1; the migrated row reads 0 for
            // it.
            assertEquals(0, cursor.getInt(2));
        }
    }
}
