/*
 * Callback that receives a single result of type T.
 */
package com.calravik.retail.android.internal.helpers;

public interface ResultHandler<T> {
    void handle(T result);
}
