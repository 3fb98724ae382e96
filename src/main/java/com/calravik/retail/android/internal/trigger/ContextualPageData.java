/*
 * Holds the details of a contextual page as optional fields, where which of name or items can hold
 * a value depends on the constructor. The first constructor wraps a name and leaves items empty.
 * The second takes an optional list of notification statuses and leaves name empty. Both take an
 * optional location with accuracy and five optional dates for start, end, creation, update and
 * expiry, and store them as given.
 */
package com.calravik.retail.android.internal.trigger;

import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Date;
import java.util.List;

public final class ContextualPageData {
    public final Option<String> name;
    public final Option<List<NotificationStatus>> items;
    public final Option<GeoPointWithAccuracy> content;
    public final Option<Date> startDate;
    public final Option<Date> endDate;
    public final Option<Date> createdAt;
    public final Option<Date> updatedAt;
    public final Option<Date> expiresAt;

    public ContextualPageData(String name,
                       Option<GeoPointWithAccuracy> content,
                       Option<Date> startDate,
                       Option<Date> endDate,
                       Option<Date> createdAt,
                       Option<Date> updatedAt,
                       Option<Date> expiresAt) {
        this.name = new Some<>(name);
        this.items = None.getInstance();
        this.content = content;
        this.startDate = startDate;
        this.endDate = endDate;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
    }

    public ContextualPageData(Option<List<NotificationStatus>> items,
                       Option<GeoPointWithAccuracy> content,
                       Option<Date> startDate,
                       Option<Date> endDate,
                       Option<Date> createdAt,
                       Option<Date> updatedAt,
                       Option<Date> expiresAt) {
        // If the items passed in are empty too, neither name nor items holds a value.
        this.name = None.getInstance();
        this.items = items;
        this.content = content;
        this.startDate = startDate;
        this.endDate = endDate;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
    }
}
