package com.calravik.retail.android.internal.di;

import com.calravik.retail.android.BasicNotificationClickedService;

/**
 * Provides the {@link BasicNotificationClickedService}.
 */
public abstract class NotificationClickedServiceProvider {
	/**
	 * Returns an instance of {@link BasicNotificationClickedService}.
	 *
	 * @return An instance of {@link BasicNotificationClickedService}.
	 */
	public abstract BasicNotificationClickedService getNotificationClickedService();
}
