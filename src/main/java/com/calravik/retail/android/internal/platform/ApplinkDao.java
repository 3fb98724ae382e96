/*
 * Marker interface that declares no methods; SystemApplinkDao implements it.
 */
package com.calravik.retail.android.internal.platform;

public interface ApplinkDao {
}
