/*
 * Robolectric tests of the database layer against the app context. openHelper builds a
 * DatabaseHelper and registers every table and migration on it in a fixed order before anything
 * opens the database, and each test starts from such a helper. The first test checks the version
 * and the tables of a new database, then lowers the stored version and reopens it through a second
 * helper so the upgrade path runs. The others write through SettingsStore and the smaller stores
 * and read the same values back through their getters, or through raw queries where no getter
 * exists.
 */
package com.calravik.retail.android.internal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.ServiceController;
import com.calravik.retail.android.internal.util.Option;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The database is created and upgraded, settings written the way configure writes them
 * are read back by their readers, and the stores keep what they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Set before each test from ApplicationProvider, so every helper and store in a test shares
     * the same application context.
     */
    private Context context;

    /**
     * Shared by NotificationStateDao, LocationHistory and NotificationStore. Calendar, millis and
     * date all come from the system clock, while local time is fixed.
     */
    private final Clock clock = new Clock() {
        @Override
        public Calendar getCalendar() {
            return Calendar.getInstance();
        }

        @Override
        public long getTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public Date getDate() {
            return new Date();
        }

        // Always 0, whatever the actual time is.
        @Override
        public long getLocalTimeMillis() {
            return 0L;
        }
    };

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
    }

    /** Registers the schema the way ServiceContainer.initializeServices does. */
    private DatabaseHelper openHelper() {
        // The helper only collects registrations here; the database is opened later by
        // getDatabase, after all of them are in place.
        DatabaseHelper helper = new DatabaseHelper(context);
        // The stores are built and dropped at once: they are constructed only to register their
        // tables on the helper.
        new SettingsStore(helper, new ServiceController(context), context);
        new EventStore(helper);
        new NotificationOpenedStore(helper);
        new NotificationStateDao(clock, helper);
        new CooldownStore(helper);
        // Each call gives a table name, its create statement, a tag and a number; every call here
        // passes 24 except polygon, which passes 22.
        BaseTable.addMigration(helper, "cooldown_group",
                "CREATE TABLE IF NOT EXISTS cooldown_group (id varchar(32) NOT NULL, value integer(10) NOT NULL, PRIMARY KEY (id))", "h", 24);
        BaseTable.addMigration(helper, "campaign",
                "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar(32) NOT NULL , message varchar(255), handler_type integer(1), data varchar(255), trigger_on_exit boolean, dwelling_minutes integer(5), experiment_id varchar(32), experiment_message_id integer(1), campaign_start_timestamp timestamp, campaign_end_timestamp timestamp, ignore_app_cooldown integer(1));", "d", 24);
        BaseTable.addMigration(helper, "segmentation_property",
                "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
                SegmentationPropertyStatements.TAG, 24);
        // Registered directly after segmentation_property's create statement, keeping the order
        // initializeServices uses.
        helper.addMigration(new SegmentationPropertyIndexMigration());
        BaseTable.addMigration(helper, "timespan",
                "CREATE TABLE IF NOT EXISTS timespan (campaignid integer(6) NOT NULL, \"startTimestamp\" integer(12), \"endTimestamp\" integer(12), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)", "k0", 24);
        // Likewise follows the timespan create statement.
        helper.addMigration(new TimespanIndexMigration());
        BaseTable.addMigration(helper, "geohash",
                "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n", "r", 24);
        helper.addMigration(new GeohashNotificationSchema());
        helper.addMigration(new NotificationMigration());
        BaseTable.addMigration(helper, "custom_region_fields",
                "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", "CustomRegionFields", 24);
        helper.addMigration(new CustomRegionIndexMigration());
        BaseTable.addMigration(helper, "trigger_properties",
                "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", "TriggerProperties", 24);
        helper.addMigration(new TriggerPropertiesIndexMigration());
        BaseTable.addMigration(helper, "notification_segmentation_history",
                "CREATE TABLE IF NOT EXISTS notification_segmentation_history ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp))", "h0", 24);
        BaseTable.addMigration(helper, "polygon",
                "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);", "PolygonDao", 22);
        // These stores register after the explicit statements, so their tables follow polygon in
        // the registration order.
        new ContextualPageStore(helper);
        new SentNotificationStore(helper);
        new NotificationStatusDao(helper);
        new LocationHistory(helper, clock);
        return helper;
    }

    /**
     * Looks the name up in sqlite_master, restricted to tables; moveToFirst is true when a row
     * exists. The try block closes the cursor on every return.
     */
    private static boolean hasTable(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return c.moveToFirst();
        }
    }

    @Test
    public void databaseIsCreatedAtItsVersionAndUpgradedThroughEveryMigration() {
        DatabaseHelper helper = openHelper();
        SQLiteDatabase db = helper.getDatabase();
        // A new database has to come out at version 30 once every registration has been applied.
        assertEquals(30, db.getVersion());
        // There are 22 names, covering the tables from the store constructors as well as those
        // from the explicit statements.
        for (String table : new String[]{"settings", "properties", "events", "notifications_opened",
                "notification_entered", "user_has_to_leave", "notification_dwelling", "cooldown",
                "campaign", "segmentation_property", "timespan", "geohash", "geohash_notification",
                "notification", "custom_region_fields", "trigger_properties", "polygon",
                "contextual_page", "notification_sent", "geotrigger_sent", "notification_status",
                "locationhistory"}) {
            // The table name is the assertion message, so a failure names the missing table.
            assertTrue(table, hasTable(db, table));
        }
        // The token is written before the downgrade so that it can be checked after the upgrade.
        new SettingsStore(helper, new ServiceController(context), context).setPublicToken("token-1");

        // An older database is upgraded by every registered migration and keeps its settings.
        db.setVersion(29);
        db.close();
        // A fresh helper knows nothing of the first one's registrations, so openHelper registers
        // everything again.
        DatabaseHelper upgraded = openHelper();
        SQLiteDatabase db2 = upgraded.getDatabase();
        assertEquals(30, db2.getVersion());
        assertTrue(hasTable(db2, "notification"));
        // A new SettingsStore over the upgraded helper still reads the token written before the
        // downgrade, which shows the upgrade kept existing rows.
        Settings settings = new SettingsStore(upgraded, new ServiceController(context), context);
        assertEquals("token-1", settings.getPublicToken().get());
    }

    @Test
    public void settingsWrittenByConfigureAreReadByTheirReaders() {
        // Each setter's trailing comment names the settings key it writes.
        Settings settings = new SettingsStore(openHelper(), new ServiceController(context), context);
        // The calls SettingsService.applySettings makes, and the getters the readers use.
        settings.setPublicToken("public-token");                 // public_token
        settings.setSmallIcon(17);                          // small_icon
        settings.setAccentColor(0xFF00FF);                 // accent_color
        settings.setAdvertiserId("ad-id");                   // advertiser_id
        settings.setAdvertiserOptOut(true);                 // advertiser_opt_out
        settings.setDebugEnabled(true);            // debug_enabled
        settings.setPrivateMode(true);                         // private_mode
        settings.setBackgroundLocationEnabled(false);                 // enable_background_location

        // Each getter returns an Option; get() unwraps it, and a missing value would make the test
        // fail rather than compare.
        assertEquals("public-token", settings.getPublicToken().get());
        assertEquals(Integer.valueOf(17), settings.getSmallIcon().get());
        assertEquals(Integer.valueOf(0xFF00FF), settings.getAccentColor().get());
        assertEquals("ad-id", settings.getAdvertiserId().get());
        assertTrue(settings.getAdvertiserOptOut().get());
        assertTrue(settings.getDebugEnabled().get());
        assertTrue(settings.getPrivateMode().get());
        assertFalse(settings.getBackgroundLocationEnabled().get());
    }

    @Test
    public void storesKeepWhatTheyAreGiven() {
        DatabaseHelper helper = openHelper();

        SentNotificationStore sent = new SentNotificationStore(helper);
        Map<String, String> payload = new HashMap<>();
        payload.put("zone", "a");
        // The fifth argument, "match-1", is the key later passed to getSentNotification and
        // updateDateOpened. The payload map carries the "zone" entry checked at 320.
        FilterableNotification notification = new FilterableNotification("campaign-1", "n-1", null, 0,
                "match-1", "Hello", "https://example.invalid/page", 52.0, 4.0, 100, "default", "enter",
                0, 0, 0, "geofence", "Shop", "region-1", Collections.<String, String>emptyMap(), payload,
                Collections.<String, String>emptyMap(), null);
        // Stored with timestamp 1000L.
        sent.insertNotification(notification, 1000L);
        Option<SentNotification> stored = sent.getSentNotification("match-1");
        assertTrue(stored.isDefined());
        assertEquals("Hello", stored.get().message);
        // A notification that has not been opened reads back a dateOpened of -1.
        assertEquals(-1L, stored.get().dateOpened);
        assertEquals("a", stored.get().matchPayload.get("zone"));
        // The table name is passed explicitly, along with the match id and the new time of 2000L.
        // Only one row exists, so get(0) at 322 is that same row.
        sent.updateDateOpened("notification_sent", "match-1", 2000L);
        assertEquals(2000L, sent.getAllSentNotifications().get(0).dateOpened);

        CooldownStore cooldowns = new CooldownStore(helper);
        cooldowns.putLastMatchTimestamp("group", 5000L);
        // The timestamp comes back for the same group key, wrapped in an Option.
        assertEquals(Long.valueOf(5000L), cooldowns.getLastMatchTimestamp("group").get());

        // Offered marks are stored as 1, the value the matching queries compare with.
        SQLiteDatabase db = helper.getDatabase();
        // Inserted by raw SQL with only an id and a campaign id, since only the offered column is
        // checked.
        db.execSQL("INSERT INTO notification(id, campaignid) VALUES (?, ?)", new Object[]{7, 1});
        // The two null collaborators are not needed by markOffered. Passing the set {7} with true
        // marks row 7.
        new NotificationStore(clock, helper, null, null).markOffered(Collections.singleton(7), true);
        // longForQuery reads the first column of the first row, here the offered value of row 7.
        assertEquals(1L, DatabaseUtils.longForQuery(db, "SELECT offered FROM notification WHERE id = ?", new String[]{"7"}));

        // Entered regions are kept per region type, and so is the has-to-leave mark.
        NotificationStateDao states = new NotificationStateDao(clock, helper);
        // Entry "a" is saved as a geofence and "b" as a beacon, so reading back GEOFENCE must
        // return only "a".
        states.saveEntered(Collections.singleton("campaign-1;a"), RegionType.GEOFENCE);
        states.saveEntered(Collections.singleton("campaign-1;b"), RegionType.BEACON);
        // The has-to-leave mark is also keyed by region type; it is read back at 340 under
        // GEOFENCE.
        states.addHasToLeave("campaign-1;a", RegionType.GEOFENCE);
        assertEquals(Collections.singleton("campaign-1;a"), states.getEntered(RegionType.GEOFENCE));
        assertEquals(Collections.singleton("campaign-1;a"), states.getHasToLeave(RegionType.GEOFENCE));

        EventStore events = new EventStore(helper);
        Map<String, String> extra = new HashMap<>();
        extra.put("contents", "0123456789");
        // The contents entry is 10 characters long, so it reads back as "(10 chars)".
        events.addEvent(new Event("debuglog_entry", new Date(3000L), extra));
        // Events come back as a Set; exactly one is expected after the single addEvent.
        Set<Event> read = events.getEvents();
        assertEquals(1, read.size());
        // A debug log is stored as its length, not its text.
        assertEquals("(10 chars)", read.iterator().next().getExtra().get("contents"));
    }
}
