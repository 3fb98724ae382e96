package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.api.Mapper;
import com.calravik.retail.android.internal.util.Option;

/**
 * Posts a matched notification; NotificationCanceller is its implementation, handed to the
 * matching service as its Mapper.
 */
public interface NotificationPresenter extends Mapper {
    void show(FilterableNotification notification, boolean isLandingPage, boolean isAppLink, Option<String> channelId);
}
