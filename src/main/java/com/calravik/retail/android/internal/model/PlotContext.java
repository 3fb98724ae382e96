package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.UUID;

/**
 * Context for event processing, with a creation date and a unique id.
 */
public final class PlotContext {
	public final Class<?> triggerClass;
	public final TriggerType2 triggerType;
	public UUID uuid;
	public SyncBuffer logContext;
	public Date creationDate;
	/**
	 * Lock counter of this context, set to one (1) at creation.
	 */
	public int lock;

	/**
	 * Every context gets a fresh random uuid and its own log buffer. creationDate comes from the
	 * caller, not from the clock.
	 */
	public PlotContext(TriggerType2 triggerType, Class<?> triggerClass, Date creationDate) {
		this.triggerType = triggerType;
		this.triggerClass = triggerClass;
		this.uuid = UUID.randomUUID();
		this.logContext = new SyncBuffer();
		this.creationDate = creationDate;
		this.lock = 1;
	}

	@Override
	public String toString() {
		return "PlotContext{" +
				"logContext=" + logContext +
				", triggerClass=" + triggerClass +
				", triggerType=" + triggerType +
				", uuid=" + uuid +
				", creationDate=" + creationDate +
				", lock=" + lock +
				'}';
	}
}
