/*
 * Runs task repeatedly while the stored service-enabled flag is true. On each execute it schedules
 * a fresh copy of itself with owner.scheduler.onDwell and a delay of 5000, then checks the flag.
 */
package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.internal.platform.ServiceController;

public final class PeriodicTask implements DatabaseTask {
    public final BackgroundProcessingManager owner;
    public final Runnable task;

    public PeriodicTask(BackgroundProcessingManager owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void execute() {
        // Rescheduling comes before the check, so the loop keeps going while the service is
        // disabled and resumes running task once it is enabled again.
        owner.scheduler.onDwell(new PeriodicTask(owner, task), 5000);
        Boolean active = ((ServiceController) owner.storage).getServiceEnabled().getOrElse(false);
        if (active) {
            task.run();
        }
    }
}
