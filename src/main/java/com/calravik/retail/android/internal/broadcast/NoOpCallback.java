/*
 * Dismissable whose dismiss does nothing, returned when no background process was started.
 */
package com.calravik.retail.android.internal.broadcast;

public final class NoOpCallback implements NotificationHandle.Dismissable {
    @Override
    public void dismiss() {
    }
}
