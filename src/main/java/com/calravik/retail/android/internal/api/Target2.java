/*
 * Empty interface; LogExporter implements it without gaining any methods.
 */
package com.calravik.retail.android.internal.api;

public interface Target2 {

}
