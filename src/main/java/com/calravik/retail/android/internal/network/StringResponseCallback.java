/*
 * Callback type for requests whose body is read as a String.
 */
package com.calravik.retail.android.internal.network;

public interface StringResponseCallback extends ResponseCallback<String> {
}
