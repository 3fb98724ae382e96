/*
 * Declares no members; NotificationsManager receives an instance through its constructor.
 */
package com.calravik.retail.android.internal.platform;

public final class IdGenerator {
}
