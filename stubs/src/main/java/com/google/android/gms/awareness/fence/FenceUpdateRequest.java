// Stand-in for the Awareness FenceUpdateRequest, which no registry serves: an ordered list of fence
// additions (key, fence, PendingIntent) and removals (key), built with its Builder and applied by
// the in-memory FenceClient stand-in.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FenceUpdateRequest {
  private final List<Operation> operations;

  private FenceUpdateRequest(List<Operation> operations) {
    this.operations = Collections.unmodifiableList(new ArrayList<>(operations));
  }

  /** The additions and removals in builder order; read by the FenceClient stand-in. */
  public List<Operation> getOperations() {
    return operations;
  }

  /** One step of a request: an addition when fence is set, else a removal of key. */
  public static final class Operation {
    public final String key;
    public final AwarenessFence fence;
    public final PendingIntent pendingIntent;

    Operation(String key, AwarenessFence fence, PendingIntent pendingIntent) {
      this.key = key;
      this.fence = fence;
      this.pendingIntent = pendingIntent;
    }
  }

  public static final class Builder {
    private final List<Operation> operations = new ArrayList<>();

    public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
      if (fenceKey == null || fence == null || pendingIntent == null) {
        throw new IllegalArgumentException("fenceKey, fence and pendingIntent must not be null");
      }
      operations.add(new Operation(fenceKey, fence, pendingIntent));
      return this;
    }

    public Builder removeFence(String fenceKey) {
      if (fenceKey == null) {
        throw new IllegalArgumentException("fenceKey must not be null");
      }
      operations.add(new Operation(fenceKey, null, null));
      return this;
    }

    public FenceUpdateRequest build() {
      return new FenceUpdateRequest(operations);
    }
  }
}
