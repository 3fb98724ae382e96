/*
 * Abstract Monitor with no members of its own, so subclasses must supply every Monitor method.
 */
package com.calravik.retail.android.internal.monitor;

public abstract class BaseMonitor implements Monitor {

}
