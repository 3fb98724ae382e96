/*
 * Sends a request intent tagged with a fresh random request id, then waits for the broadcast that
 * echoes that id back. registerReceiverAndSendIntent must run first: it sets pendingRequestId,
 * registers this receiver for the configured action and passes the intent to BroadcastHandler.
 * onReceive then compares the reply's requestId extra with the pending one. On a match it
 * unregisters the receiver and passes the reply's "value" string extra to the callback.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calravik.retail.android.internal.di.BroadcastHandler;
import com.calravik.retail.android.internal.helpers.PlotLogger;

import java.util.UUID;

/**
 * A BroadcastReceiver that sends an intent and passes the reply carrying the matching request id
 * to a callback, after which it unregisters itself.
 */
public class AsynchronousBroadcastCaptureReceiver extends BroadcastReceiver {
  public final Context context;
  public final String action;
  public final Intent intent;
  public final AsynchronousBroadcastCaptureReceiverCallback callback;

  /**
   * Set only by registerReceiverAndSendIntent. Replies carrying a different requestId are ignored
   * and leave the receiver registered.
   */
  public String pendingRequestId;

  public interface AsynchronousBroadcastCaptureReceiverCallback {
    void handle(Object value);
  }

  public AsynchronousBroadcastCaptureReceiver(Context context, String action,
      Intent intent, AsynchronousBroadcastCaptureReceiverCallback callback) {
    this.context = context;
    this.action = action;
    this.intent = intent;
    this.callback = callback;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      boolean shouldHandle = false;

      String receivedRequestId = intent.getStringExtra("requestId");
      if (pendingRequestId.equals(receivedRequestId)) {
        // Read the extras with the class loader of this library.
        intent.setExtrasClassLoader(getClass().getClassLoader());

        // Unregistering on the first match means that a later reply with the same id is not
        // delivered to the callback.
        context.unregisterReceiver(this);
        shouldHandle = true;
      }

      if (shouldHandle) {
        intent.getAction();

        callback.handle(intent.getStringExtra("value"));
      }
    } catch (Exception e) {
      PlotLogger.logError(context, "AsynchronousBroadcastCaptureReceiver", "Failed to handle message", e);
    }
  }

  public void registerReceiverAndSendIntent() {
    IntentFilter intentFilter = new IntentFilter(action);
    // Assigned before the receiver is registered, so onReceive never runs against an unset id once
    // the receiver is live.
    pendingRequestId = UUID.randomUUID().toString();

    intent.putExtra("requestId", pendingRequestId);
    context.registerReceiver(AsynchronousBroadcastCaptureReceiver.this, intentFilter);
    BroadcastHandler.handleBroadcast("AsynchronousBroadcastCaptureReceiver", context, intent);

    intent.getAction();
  }
}
