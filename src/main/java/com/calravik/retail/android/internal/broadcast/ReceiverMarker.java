/*
 * Empty marker interface with no methods or constants to implement.
 */
package com.calravik.retail.android.internal.broadcast;

public interface ReceiverMarker {
}
