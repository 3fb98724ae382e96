/*
 * Pairs a notification with a block reason; both fields are public and can be reassigned.
 */
package com.calravik.retail.android.internal.model;

public final class NotificationResult {
  public Notification2 notification;
  public NotificationBlockReason reason;

  public NotificationResult(Notification2 notification, NotificationBlockReason reason) {
    this.notification = notification;
    this.reason = reason;
  }
}
