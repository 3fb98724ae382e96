/*
 * Queued when an events-only send fails. It logs the error, hides the notification and reports
 * true to the session's listener. This ends the run without sending the events still pending.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.util.Option;

public final class SendFailedTask implements DatabaseTask {
  public final NotificationSyncer.SyncSession session;
  public final Exception error;
  public final Option callback;

  public SendFailedTask(final NotificationSyncer.SyncSession session, final Exception error, final Option callback) {
    this.session = session;
    this.error = error;
    this.callback = callback;
  }

  @Override
  public void execute() {
    PlotLogger.logError(session.syncer().context, "BasicNotificationService", "Failed to send events", this.error);
    session.hideNotification();
    session.callback.onResult(true, this.callback);
  }
}
