/*
 * Declares an interface with no members; implementing it adds no obligations.
 */
package com.calravik.retail.android.internal.api;

public interface Listener {

}
