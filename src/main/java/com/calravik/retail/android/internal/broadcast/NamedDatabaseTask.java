/*
 * A database task that also reports a name through getName2, which the runner reads before
 * executing it.
 */
package com.calravik.retail.android.internal.broadcast;

public interface NamedDatabaseTask extends DatabaseTask {
    String getName2();
}
