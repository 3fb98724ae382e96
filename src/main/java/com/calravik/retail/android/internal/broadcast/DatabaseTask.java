/*
 * One unit of database work, taking nothing and returning nothing, that a runner calls through
 * execute.
 */
package com.calravik.retail.android.internal.broadcast;

@FunctionalInterface
public interface DatabaseTask {
    void execute();
}
