/*
 * Groups a clock, a monitor state and a source into one immutable holder so they travel together;
 * the Clock argument is stored in the field named settings.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.monitor.MonitorState;

public final class ServiceDependencies {
    public final Clock settings;
    public final MonitorState sessionManager;
    public final Source repository;

    public ServiceDependencies(Clock clock, MonitorState sessionManager, Source repository) {
        this.settings = clock;
        this.sessionManager = sessionManager;
        this.repository = repository;
    }
}
