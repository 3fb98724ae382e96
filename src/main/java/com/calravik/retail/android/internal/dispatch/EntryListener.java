/*
 * Receives enter, dwell and exit notices for a DatabaseTask; onDwell also carries an int.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.broadcast.DatabaseTask;

public interface EntryListener {
    void onEnter(DatabaseTask databaseTask);

    void onDwell(DatabaseTask databaseTask, int dwellSeconds);

    void onExit(DatabaseTask databaseTask);
}
