/*
 * A one-method completion callback, with a shared NO_OP instance for callers that need no notice.
 */
package com.calravik.retail.android.internal.geofence;

public interface Callback2 {
    Callback2 NO_OP = new Callback2() {
            @Override
            public void onDone() { }
        };

    void onDone();
}
