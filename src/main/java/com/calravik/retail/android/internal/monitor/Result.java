/*
 * A marker type with no members, carried by ResultListener.onResult.
 */
package com.calravik.retail.android.internal.monitor;

public interface Result {
}
