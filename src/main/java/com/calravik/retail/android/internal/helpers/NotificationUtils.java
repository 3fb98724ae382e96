/*
 * Orders, deduplicates and sorts Notification2 objects into groups by their trigger fields.
 */
package com.calravik.retail.android.internal.helpers;

import com.calravik.retail.android.internal.model.Notification2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Internal class, requires public visibility
@SuppressWarnings("WeakerAccess")
public final class NotificationUtils {

    /**
     * Two passes make a stable partition: every non-geotrigger notification comes first, then
     * every geotrigger one, each group keeping its input iteration order.
     */
    public static List<Notification2> sortNotifications(Collection<Notification2> notifications) {
        List<Notification2> sortedNotifications = new ArrayList<>();

        for (Notification2 n : notifications) {
            if (!n.geotrigger) {
                sortedNotifications.add(n);
            }
        }

        for (Notification2 n : notifications) {
            if (n.geotrigger) {
                sortedNotifications.add(n);
            }
        }

        return sortedNotifications;
    }

    /**
     * Keeps only the first notification met for each getUniqueId value, so two distinct objects
     * with the same id collapse to one.
     */
    public static Set<Notification2> removeDuplicates(Set<Notification2> notifications) {
        Set<String> knownIds = new HashSet<>();
        Set<Notification2> uniqueNotifications = new HashSet<>();

        for (Notification2 notification : notifications) {
            if (knownIds.add(notification.getUniqueId())) {
                uniqueNotifications.add(notification);
            }
        }

        return uniqueNotifications;
    }

    public static void partitionNotification(
            final Notification2 n,
            Collection<Notification2> regularNotifications,
            Collection<Notification2> exitNotifications,
            Collection<Notification2> dwellNotifications
    ) {
        // Exit takes precedence over dwell: a notification with triggerOnExit set and
        // dwellingMinutes 5 goes only to exitNotifications.
        if (n.triggerOnExit) {
            exitNotifications.add(n);
        } else if (n.dwellingMinutes > 0) {
            dwellNotifications.add(n);
        } else {
            regularNotifications.add(n);
        }
    }
}
