/*
 * Declares a handle whose dismiss hides a shown notification.
 */
package com.calravik.retail.android.internal.broadcast;

public interface NotificationHandle {

  public interface Dismissable {
    void dismiss();
  }
}
