/*
 * Interface with no members; SystemStickyNotificationFactory implements it.
 */
package com.calravik.retail.android.internal.platform;

public interface StickyNotificationFactory {
}
