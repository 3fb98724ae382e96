/*
 * Two trigger callbacks, plus a composite that forwards each call to every member in the
 * collection's iteration order.
 */
package com.calravik.retail.android.internal.monitor;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public interface ScanCallbacks {
	void onTriggerJob(EntryCallback lock, Option<PlotContext> context);
	void onTriggerStart(EntryCallback lock, Option<PlotContext> context);

	/**
	 * With an empty collection both calls do nothing. If a member throws, the members after it are
	 * skipped.
	 */
	final class CompositeScanCallbacks implements ScanCallbacks {
		public final Collection<ScanCallbacks> callbacks;

		/**
		 * Keeps the given collection itself, not a copy, so later changes to it are seen.
		 */
		public CompositeScanCallbacks(Collection<ScanCallbacks> callbacks) {
			this.callbacks = callbacks;
		}
		@Override
		public void onTriggerJob(EntryCallback lock, Option<PlotContext> context) {
			for (ScanCallbacks callback : callbacks) {
				callback.onTriggerJob(lock, context);
			}
		}

		@Override
		public void onTriggerStart(EntryCallback lock, Option<PlotContext> context) {
			for (ScanCallbacks callback : callbacks) {
				callback.onTriggerStart(lock, context);
			}
		}
	}
}
