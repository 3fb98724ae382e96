/*
 * Queued after a successful events-only send. It stores the sent events, then sends the next batch
 * or ends the session. If anything throws, it hides the session's notification before the error
 * propagates.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

public final class SendEventsTask implements DatabaseTask {
  public final NotificationSyncer.SyncSession session;
  public final Set events;
  public final Option callback;

  public SendEventsTask(final NotificationSyncer.SyncSession session, final Set events, final Option callback) {
    this.session = session;
    this.events = events;
    this.callback = callback;
  }

  @Override
  public void execute() {
    try {
      this.session.syncer().store.storeEvents(this.events);
      NotificationSyncer.SyncSession.sendRemainingEvents(this.session, this.callback);
    } catch (Throwable t) {
      this.session.hideNotification();
      throw t;
    }
  }
}
