package com.calravik.retail.android.internal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void freshDatabaseIsCreatedThenOlderOneIsUpgraded() {
        List<String> calls = new ArrayList<>();
        DatabaseHelper helper = new DatabaseHelper(ApplicationProvider.getApplicationContext());
        helper.addMigration(new Migration2() {
            @Override
            public void create(SQLiteDatabase database) {
                calls.add("create");
                database.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY)");
            }

            @Override
            public void upgrade(SQLiteDatabase database, int currentVersion) {
                calls.add("upgrade from " + currentVersion);
            }
        });

        SQLiteDatabase db = helper.getDatabase();
        assertEquals(helper.schemaVersion, db.getVersion());
        assertSame(db, helper.getDatabase());

        db.setVersion(12);
        db.close();
        helper.getDatabase();
        assertEquals(List.of("create", "upgrade from 12"), calls);
    }
}
