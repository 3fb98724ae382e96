package com.calravik.retail.android.internal.network;

public final class HttpMethodCodes {
  // Codes start at 1; 0 is not a valid code.
  public static final int[] VALUES = {1, 2, 3, 4, 5, 6};

  /**
   * Maps codes 1..6 to 0..5. Code 0 throws a NullPointerException.
   */
  public static int toZeroBased(int code) {
    if (code == 0) {
      throw null;
    }
    return code - 1;
  }

  public static boolean matches(int code, int other) {
    if (code == 0) {
      throw null;
    }
    return code == other;
  }
}
