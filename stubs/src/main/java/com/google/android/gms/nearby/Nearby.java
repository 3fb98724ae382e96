// Stand-in for the Nearby API entry point, which no registry serves: hands out a Messages client
// for an application with the given options. There is no Play services device here; see the
// MessagesClient stand-in for what the client does instead.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
  private Nearby() {
  }

  public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
    return new MessagesClient(context, options);
  }
}
