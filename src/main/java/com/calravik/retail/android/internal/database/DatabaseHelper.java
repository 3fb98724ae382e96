/*
 * Opens the app's single SQLite database on demand, migrates it to schema version 30 and hands the
 * shared connection to the stores. Stores register Migration2 objects through addMigration.
 * getDatabase runs them under a lock the first time it finds an older stored version, so every
 * registration must happen before that first call. commitTransaction works on the cached
 * connection, so getDatabase has to have run first.
 */
package com.calravik.retail.android.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class DatabaseHelper {

    // When true, using the database from the main thread or from a thread
    // other than "plot" throws an exception
    public final boolean checkThread = false;

    public final Context context;
    public final ArrayList<Migration2> migrations;
    public final ReentrantLock lock = new ReentrantLock();
    public SQLiteDatabase database;
    public int schemaVersion = 30;
    public final String databaseName = "_plot";

    public DatabaseHelper(Context context) {
        this.context = context;
        migrations = new ArrayList<>();
    }

    public void commitTransaction() {
        final SQLiteDatabase db = database;
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public SQLiteDatabase getDatabase() {
        if (checkThread && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Cannot use DB from main thread");
        }

        if (checkThread && !Thread.currentThread().getName().equals("plot")) {
            throw new IllegalStateException("Cannot use DB from a different thread");
        }

        lock.lock();
        try {
            if (database != null && database.isOpen()) {
                return database;
            }
            final SQLiteDatabase db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);

            int currentVersion = db.getVersion();
            if (currentVersion < schemaVersion) {
                try {
                    runMigrations(db, currentVersion);
                } catch (RuntimeException e) {
                    // The unmigrated connection is closed, so the next call opens and migrates anew.
                    db.close();
                    throw e;
                }
            }

            // SQLite leaves foreign key enforcement off by default and applies it per connection,
            // so it is set on every fresh open.
            db.execSQL("PRAGMA foreign_keys = ON;");

            database = db;
            return database;
        } finally {
            lock.unlock();
        }
    }

    public void addMigration(Migration2 migration) {
        migrations.add(migration);
    }

    // A fresh database (version 0) is created, otherwise every migration upgrades from the current version
    public void runMigrations(SQLiteDatabase db, int currentVersion) {
        // For example, a stored version of 0 runs every create, while a stored 24 passes 24 to
        // each upgrade, so each migration picks the steps above its own thresholds.
        if (currentVersion < 1) {
            for (Migration2 migration : migrations) {
                migration.create(db);
            }
        } else {
            for (Migration2 migration : migrations) {
                migration.upgrade(db, currentVersion);
            }
        }
        // The version is written only after all migrations return, so a throw leaves the old
        // version in place for the next attempt.
        db.setVersion(schemaVersion);
    }
}
