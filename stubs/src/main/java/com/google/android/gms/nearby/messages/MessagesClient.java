// Stand-in for the Nearby MessagesClient, which no registry serves: subscribes a PendingIntent to
// nearby messages and hands the messages an Intent carries to a MessageListener. With no Play
// services device and no Bluetooth here, subscriptions (PendingIntent -> options) are kept in
// memory per application, shared by every client of that application, and each call completes at
// once as a Task of the served tasks library. handleIntent reads the found and lost messages from
// the Intent's Serializable extras "com.google.android.gms.nearby.messages.FOUND" and
// "com.google.android.gms.nearby.messages.LOST" (each a java.util.Collection of Message).
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessagesClient implements HasApiKey<Api.ApiOptions.NoOptions> {
  private static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.FOUND";
  private static final String EXTRA_LOST = "com.google.android.gms.nearby.messages.LOST";

  private static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Nearby.MESSAGES_API",
      new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() { },
      new Api.ClientKey<Api.Client>());

  /** Subscriptions per application context. */
  private static final Map<Context, Map<PendingIntent, SubscribeOptions>> SUBSCRIPTIONS = new HashMap<>();

  private final Map<PendingIntent, SubscribeOptions> subscriptions;
  private final MessagesOptions options;

  public MessagesClient(Context context, MessagesOptions options) {
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    synchronized (SUBSCRIPTIONS) {
      Map<PendingIntent, SubscribeOptions> shared = SUBSCRIPTIONS.get(app);
      if (shared == null) {
        shared = new LinkedHashMap<>();
        SUBSCRIPTIONS.put(app, shared);
      }
      this.subscriptions = shared;
    }
    this.options = options;
  }

  @Override
  public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
    return ApiKey.getSharedApiKey(API, null, null);
  }

  /** Subscribes the PendingIntent, replacing an earlier subscription of the same PendingIntent. */
  public Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions subscribeOptions) {
    if (pendingIntent == null) {
      return Tasks.forException(new IllegalArgumentException("pendingIntent must not be null"));
    }
    synchronized (subscriptions) {
      subscriptions.put(pendingIntent, subscribeOptions);
    }
    return Tasks.forResult(null);
  }

  /** Removes the PendingIntent's subscription; one that was never subscribed is already gone. */
  public Task<Void> unsubscribe(PendingIntent pendingIntent) {
    if (pendingIntent == null) {
      return Tasks.forException(new IllegalArgumentException("pendingIntent must not be null"));
    }
    synchronized (subscriptions) {
      subscriptions.remove(pendingIntent);
    }
    return Tasks.forResult(null);
  }

  /** Passes each found message to onFound and each lost message to onLost. */
  public void handleIntent(Intent intent, MessageListener listener) {
    for (Message message : messages(intent, EXTRA_FOUND)) {
      listener.onFound(message);
    }
    for (Message message : messages(intent, EXTRA_LOST)) {
      listener.onLost(message);
    }
  }

  private static List<Message> messages(Intent intent, String extra) {
    List<Message> result = new ArrayList<>();
    Serializable value = intent.getSerializableExtra(extra);
    if (value instanceof Collection) {
      for (Object o : (Collection<?>) value) {
        if (o instanceof Message) {
          result.add((Message) o);
        }
      }
    }
    return result;
  }
}
