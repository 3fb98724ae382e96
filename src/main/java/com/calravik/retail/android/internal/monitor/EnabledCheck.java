/*
 * Single-method interface that reports whether something is currently enabled.
 */
package com.calravik.retail.android.internal.monitor;

public interface EnabledCheck {
	boolean isEnabled();
}
