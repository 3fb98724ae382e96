/*
 * Handles a failed events-and-notifications request on the database task queue. It raises the
 * stored minimum update interval, logs an error event, hides the sync notification and reports
 * failure to the session's listener.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.util.Option;

import java.util.HashMap;

public final class ErrorRetryTask implements DatabaseTask {
  public final NotificationSyncer.SyncSession session;
  public final Exception error;
  public final Option callback;

  public ErrorRetryTask(final NotificationSyncer.SyncSession session, final Exception error, final Option callback) {
    this.session = session;
    this.error = error;
    this.callback = callback;
  }

  @Override
  public void execute() {
    try {
      // Adds 60 seconds to the stored interval, then clamps it to 300..7200. Example: with nothing
      // stored, 0+60=60 is raised to 300; 300 gives 360; 7200 gives 7260, which is capped at 7200.
      final int delaySeconds = Math.max(session.syncer().minRetrySeconds, Math.min((Integer) this.session.syncer().settingsStore.getNotificationsMinimumUpdateInterval().getOrElse(0) + 60, this.session.syncer().maxRetrySeconds));

      this.session.syncer().settingsStore.setNotificationsMinimumUpdateInterval(delaySeconds);
      final HashMap<String, String> hashMap = new HashMap<String, String>(1);
      final String message = this.error.getMessage();
      hashMap.put("message", (message == null) ? "" : message);
      hashMap.put("exception", "");
      hashMap.put("level", "INFO");
      hashMap.put("domain", "dataupdate");
      this.session.syncer().store.logEvent("error", this.session.syncer().clock.getDate(), hashMap);
      this.session.hideNotification();
      // Reports false here, while the events-only failure path reports true.
      this.session.callback.onResult(false, this.callback);
      this.session.syncer().metrics.debugReport();
    } catch (Throwable t) {
      this.session.hideNotification();
      throw t;
    }
  }
}
