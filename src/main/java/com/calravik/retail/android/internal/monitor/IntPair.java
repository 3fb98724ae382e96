/*
 * Immutable pair of ints; PermissionStateProvider listeners receive this type.
 */
package com.calravik.retail.android.internal.monitor;

public final class IntPair {
	public final int first;
	public final int second;

	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
