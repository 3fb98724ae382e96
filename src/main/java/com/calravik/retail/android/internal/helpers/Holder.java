/*
 * An empty interface with one nested implementation that adds no members.
 */
package com.calravik.retail.android.internal.helpers;

public interface Holder {
    final class DefaultHolder implements Holder {
    }
}
