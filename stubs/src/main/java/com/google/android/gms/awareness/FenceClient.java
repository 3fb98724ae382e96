// Stand-in for the Awareness FenceClient, which no registry serves: registers and removes fences
// by key. With no Play services device here, the registered fences (fence and PendingIntent per
// key) are kept in memory and each update completes at once as a Task of the served tasks library.
package com.google.android.gms.awareness;

import android.app.PendingIntent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FenceClient implements HasApiKey<Api.ApiOptions.NoOptions> {
  private static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Awareness.API",
      new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() { },
      new Api.ClientKey<Api.Client>());

  private final Map<String, Registration> fences = new LinkedHashMap<>();

  FenceClient() {
  }

  @Override
  public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
    return ApiKey.getSharedApiKey(API, null, null);
  }

  /** Applies the request's additions and removals in the order they were added to its builder. */
  public Task<Void> updateFences(FenceUpdateRequest request) {
    if (request == null) {
      return Tasks.forException(new IllegalArgumentException("request must not be null"));
    }
    synchronized (fences) {
      for (FenceUpdateRequest.Operation op : request.getOperations()) {
        if (op.fence != null) {
          fences.put(op.key, new Registration(op.fence, op.pendingIntent));
        } else {
          fences.remove(op.key);
        }
      }
    }
    return Tasks.forResult(null);
  }

  private static final class Registration {
    final AwarenessFence fence;
    final PendingIntent pendingIntent;

    Registration(AwarenessFence fence, PendingIntent pendingIntent) {
      this.fence = fence;
      this.pendingIntent = pendingIntent;
    }
  }
}
