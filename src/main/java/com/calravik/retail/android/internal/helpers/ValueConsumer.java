/*
 * Callback that takes a value of type T and returns nothing.
 */
package com.calravik.retail.android.internal.helpers;

public interface ValueConsumer<T> {
    void accept(T value);
}
