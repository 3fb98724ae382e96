/*
 * Source that produces a value of type T on each call.
 */
package com.calravik.retail.android.internal.helpers;

public interface ValueSupplier<T> {
    T get();
}
