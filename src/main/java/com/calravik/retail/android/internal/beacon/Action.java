/*
 * Callback with no arguments or result; sNoOp does nothing when run.
 */
package com.calravik.retail.android.internal.beacon;

public interface Action {
    Action sNoOp = () -> {};

    void run();
}
