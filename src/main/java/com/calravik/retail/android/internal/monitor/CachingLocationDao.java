/*
 * Wraps another LocationRequester so that requests within 10 seconds share one delegate fetch.
 * Each fetch gets a fresh CachedResult for the delegate to fill. Consumers that arrive before it
 * is filled wait in its list and are called when the result comes in. Later consumers are answered
 * at once.
 */
package com.calravik.retail.android.internal.monitor;

import android.content.Context;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.helpers.PlotLogger;

import java.util.ArrayList;

public final class CachingLocationDao implements LocationRequester {
	public final Clock clock;
	public final LocationRequester delegate;
	public final Settings config;
	public final Context context;

	/**
	 * 0 means no fetch has happened yet, which forces the first request to go to the delegate.
	 */
	public long lastFetchTime = 0;
	public CachedResult cachedResult;

	public CachingLocationDao(
		Clock clock,
		LocationRequester delegate,
		Settings config,
		Context context
	) {
		this.clock = clock;
		this.delegate = delegate;
		this.config = config;
		this.context = context;
	}
	@Override
	public void onLocationResult2(LocationConsumer consumer, Option<PlotContext> context) {
		// Don't bother with location requests while Plot is disabled
		if (!config.getServiceEnabled().getOrElse(Boolean.TRUE)) {
			// An unset setting counts as enabled. When disabled, the consumer gets an empty result
			// right away.
			PlotLogger.logDebug(this.context, context, "CachingLocationDao", "There was request for location but Plot is disabled.");
			consumer.onLocation(None.getInstance());
			return;
		}

		final long currentTime = clock.getDate().getTime();
		final boolean isFirstLocationCacheFetch = lastFetchTime == 0;
		// Math.abs also triggers a refetch if the clock has moved back. Example: after a fetch at
		// 50000, a request at 58000 reuses the result (gap 8000), while one at 61000 fetches again
		// (gap 11000).
		final boolean cacheExpired = Math.abs(currentTime - lastFetchTime) > 10000L;
		if (isFirstLocationCacheFetch || cacheExpired) {

			cachedResult = new CachedResult();
			// If the delegate answers synchronously, the result is ready before the check below
			// and the consumer is served at once.
			delegate.onLocationResult2(cachedResult, context);

			lastFetchTime = currentTime;
		}

		if (cachedResult.ready) {
			consumer.onLocation(cachedResult.value);
		} else {
			// Waiters stay attached to this CachedResult. A later refetch replaces the field, but
			// this object still serves them if its delegate call answers.
			cachedResult.waiters.add(consumer);
		}
	}

	public static final class CachedResult implements LocationConsumer {
		public Option<GeoPointWithAccuracy> value;
		public boolean ready;
		public ArrayList<LocationConsumer> waiters = new ArrayList<>();

		@Override
		public void onLocation(Option<GeoPointWithAccuracy> result) {
			value = result;
			ready = true;
			for (LocationConsumer waiter : waiters) {
				waiter.onLocation(result);
			}
			// Clearing after the loop prevents a second result from calling the same waiters
			// again.
			waiters.clear();
		}
	}
}
