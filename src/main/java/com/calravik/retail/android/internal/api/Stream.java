/*
 * Empty interface; LogExporter takes one but casts it to PendingIntents.
 */
package com.calravik.retail.android.internal.api;

public interface Stream {

}
