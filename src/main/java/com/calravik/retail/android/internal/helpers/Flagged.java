/*
 * Empty interface that declares no members.
 */
package com.calravik.retail.android.internal.helpers;

public interface Flagged {
}
