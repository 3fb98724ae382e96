/*
 * Function from a value of type T to a result of type R.
 */
package com.calravik.retail.android.internal.helpers;

public interface Transformer<T, R> {
    R transform(T value);
}
