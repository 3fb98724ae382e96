/*
 * A marker type with no members, accepted by LocationReceiver.reportState.
 */
package com.calravik.retail.android.internal.monitor;

public interface LocationMarker {
}
