/*
 * Empty listener type that BaseScanner holds in its callbacks field.
 */
package com.calravik.retail.android.internal.monitor;

public interface MonitorListener {
}
