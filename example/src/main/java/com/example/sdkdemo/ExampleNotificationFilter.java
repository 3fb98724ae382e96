/*
 * Records each notification plot hands this filter into the app's event log, one entry per
 * notification, then returns the whole list, so the filter holds none back.
 */
package com.example.sdkdemo;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.NotificationFilterBroadcastReceiverAsync;

import java.util.List;

/** plot's notification filter (action com.example.sdkdemo.plot.FilterNotifications): shows all. */
public class ExampleNotificationFilter extends NotificationFilterBroadcastReceiverAsync {
    @Override
    public void filterNotifications(List<FilterableNotification> notifications, NotificationFilterCallback callback) {
        // An empty list records nothing but still reaches the callback below.
        for (FilterableNotification notification : notifications) {
            ExampleApp.record("plot: notification to show: " + notification.getMessage());
        }
        callback.passNotifications(notifications);
    }
}
