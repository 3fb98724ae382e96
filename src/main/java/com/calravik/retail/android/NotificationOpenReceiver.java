package com.calravik.retail.android;

/**
 * Receiver that an app registers with PlotNotificationClickedHandler.addNotificationOpenReceiver.
 */
public interface NotificationOpenReceiver {
}
