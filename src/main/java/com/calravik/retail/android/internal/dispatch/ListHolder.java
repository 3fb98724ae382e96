/*
 * Pairs a Notification2 list with a NotificationResult list; both are stored by reference exactly
 * as passed, without copying or null checks.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationResult;

import java.util.List;

public final class ListHolder {
    public final List<Notification2> primary;
    public final List<NotificationResult> secondary;

    public ListHolder(List<Notification2> primary, List<NotificationResult> secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
