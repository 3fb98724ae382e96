// Stand-in for the Awareness FenceState, which no registry serves: the state of a fence as carried
// by the Intent that a fence's PendingIntent delivers. With no Play services device here nothing
// fires fences; an Intent carries the state as the int extra
// "com.google.android.gms.awareness.fence.FenceState.currentState" (UNKNOWN when absent).
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public final class FenceState {
  private static final String EXTRA_CURRENT_STATE = "com.google.android.gms.awareness.fence.FenceState.currentState";

  public static final int UNKNOWN = 0;
  public static final int FALSE = 1;
  public static final int TRUE = 2;

  private final int currentState;

  private FenceState(int currentState) {
    this.currentState = currentState;
  }

  public static FenceState extract(Intent intent) {
    return new FenceState(intent.getIntExtra(EXTRA_CURRENT_STATE, UNKNOWN));
  }

  public int getCurrentState() {
    return currentState;
  }
}
