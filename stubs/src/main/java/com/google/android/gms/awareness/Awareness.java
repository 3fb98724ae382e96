// Stand-in for the Awareness API entry point, which no registry serves: hands out the fence client
// of an application. There is no Play services device here, so the client keeps its fences in
// memory; every call for the same application gets the same client, so fences added through one
// call can be removed through a later one.
package com.google.android.gms.awareness;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Awareness {
  private static final Map<Context, FenceClient> CLIENTS = new HashMap<>();

  private Awareness() {
  }

  public static FenceClient getFenceClient(Context context) {
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    synchronized (CLIENTS) {
      FenceClient client = CLIENTS.get(app);
      if (client == null) {
        client = new FenceClient();
        CLIENTS.put(app, client);
      }
      return client;
    }
  }
}
