/*
 * Schedules background runs of the worker through WorkManager and routes the trigger broadcasts
 * that result to the monitor callbacks. onStop enqueues three periodic jobs, onStart cancels every
 * job built here, and scheduleDwell and scheduleDataUpdateRetry each replace or cancel one delayed
 * one-time job. Every request carries the same tag and passes its unique work name as input data.
 * handle reads a work name from the trigger intent and dispatches on it; on API 31+ it first
 * re-enqueues the name as expedited work. Enqueue and cancel outcomes are checked asynchronously
 * and only logged.
 */
package com.calravik.retail.android.internal.beacon;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.PlotWorker;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.di.StringBuilders;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.monitor.MonitorState;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public final class AndroidXWorkScheduler extends MonitorState implements ReceiverRegistry {
    public final Context context;
    public final Settings helper;
    public final GoogleTaskRunner taskRunner;
    public final NotificationLookup triggerRunner;

    public AndroidXWorkScheduler(Context context, Settings settings, NotificationLookup notificationLookup, GoogleTaskRunner googleTaskRunner) {
        this.context = context;
        this.helper = settings;
        this.triggerRunner = notificationLookup;
        this.taskRunner = googleTaskRunner;
    }

    @Override
    public final void onStart() {
        WorkManager instance = WorkManager.getInstance(this.context);
        // Every request built in this class carries this tag, so this cancels the periodic jobs as
        // well as pending dwell, retry and expedited work.
        instance.cancelAllWorkByTag("plotwork");
    }

    @Override
    public final void onStop() {
        WorkManager instance = WorkManager.getInstance(this.context);
        // Intervals and flex windows are in seconds. This job runs every 3 hours with a 30-minute
        // flex window, only on an unmetered network and only while charging.
        enqueuePeriodic(instance, 10800, 1800, NetworkType.UNMETERED, true, "Plot-Efficient-Dataupdate");
        // Runs every 8 hours on any connected network; handle re-enqueues this job after each
        // data-update run.
        enqueuePeriodic(instance, 28800, 1800, NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");
        // Runs hourly with a 10-minute flex window and no network requirement; handle routes it to
        // onTriggerStart.
        enqueuePeriodic(instance, 3600, 600, NetworkType.NOT_REQUIRED, false, "Plot-Refresh");
    }

    @Override
    public final void scheduleDwell(long j) {
        WorkManager instance;
        // A delay of zero or less cancels any pending dwell check instead of scheduling one; a
        // failure to cancel is only logged.
        if (j <= 0) {
            try {
                instance = WorkManager.getInstance(this.context);
                observeOperation(instance.cancelUniqueWork("Plot-Dwell-Check"), "Plot-Dwell-Check");
                return;
            } catch (Exception e) {
                PlotLogger.logError(this.context, "AndroidXWorkScheduler", "Failed to cancel task", e);
                return;
            }
        }
        instance = WorkManager.getInstance(this.context);
        enqueueOneTime(instance, j, NetworkType.NOT_REQUIRED, "Plot-Dwell-Check");
    }

    @Override
    public final void scheduleDataUpdateRetry(boolean z) {
        WorkManager instance;
        if (!z) {
            try {
                instance = WorkManager.getInstance(this.context);
                observeOperation(instance.cancelUniqueWork("Plot-Retry-Dataupdate"), "Plot-Retry-Dataupdate");
                return;
            } catch (Exception e) {
                PlotLogger.logError(this.context, "AndroidXWorkScheduler", "Failed to cancel task", e);
                return;
            }
        }
        // The retry delay grows linearly with the stored failure count, at one minute per failure:
        // a count of 3 gives 180 seconds. With no stored count the delay is 0, and the job runs
        // once a network is connected.
        int intValue = this.helper.getNotificationFailureCount().getOrElse(Integer.valueOf(0)).intValue() * 60;
        instance = WorkManager.getInstance(this.context);
        enqueueOneTime(instance, (long) intValue, NetworkType.CONNECTED, "Plot-Retry-Dataupdate");
    }

    public final void enqueueOneTime(WorkManager workManager, long j, NetworkType networkType, String str) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PlotWorker.class);
        Constraints build = new Constraints.Builder().setRequiredNetworkType(networkType).setRequiresCharging(false).build();
        Data build2 = new Data.Builder().putString("work-name", str).build();
        builder.setConstraints(build);
        builder.setInitialDelay(j, TimeUnit.SECONDS);
        builder.addTag("plotwork");
        builder.setInputData(build2);
        // REPLACE drops any pending request with the same name, so the most recent call sets the
        // delay.
        observeOperation(workManager.enqueueUniqueWork(str, ExistingWorkPolicy.REPLACE, builder.build()), str);
    }

    public final void enqueuePeriodic(WorkManager workManager, long j, long j2, NetworkType networkType, boolean z, String str) {
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(PlotWorker.class, j, TimeUnit.SECONDS, j2, TimeUnit.SECONDS);
        Constraints build = new Constraints.Builder().setRequiredNetworkType(networkType).setRequiresCharging(z).build();
        Data build2 = new Data.Builder().putString("work-name", str).build();
        builder.setConstraints(build);
        builder.addTag("plotwork");
        builder.setInputData(build2);
        // KEEP leaves an already-scheduled job with this name untouched, so repeated calls such as
        // those from handle do not restart its period.
        observeOperation(workManager.enqueueUniquePeriodicWork(str, ExistingPeriodicWorkPolicy.KEEP, builder.build()), str);
    }

    /**
     * Waits for the WorkManager operation to finish off the calling thread; only a failure is
     * acted on, and only by logging it with the work name.
     */
    public final void observeOperation(Operation operation, String str) {
        GoogleTaskRunner googleTaskRunner = this.taskRunner;
        ListenableFuture<Operation.State.SUCCESS> result = operation.getResult();
        final String str2 = str;
        ResultHandler<ListenableFuture<Operation.State.SUCCESS>> handler = new ResultHandler<ListenableFuture<Operation.State.SUCCESS>>() {
            @Override
            public final void handle(ListenableFuture<Operation.State.SUCCESS> listenableFuture) {
                try {
                    // The listener runs once the future is done, so get returns at once or throws
                    // the failure of the enqueue or cancel.
                    listenableFuture.get();
                } catch (Exception e) {
                    PlotLogger.logError(AndroidXWorkScheduler.this.context, "AndroidXWorkScheduler",
                            StringBuilders.newStringBuilder("Failed to register for: ").append(str2).toString(), e);
                }
            }
        };
        // Reports the operation's outcome to the handler on the task runner
        result.addListener(new FutureResultRunnable(handler, result), new RunnerExecutor(googleTaskRunner));
    }

    @Override
    public final Collection<String> getActions() {
        // The two broadcast actions this registry dispatches in handle.
        return Arrays.asList(new String[]{"com.calravik.work-trigger", "com.calravik.work-initialize"});
    }

    @Override
    public final void handle(Intent intent, EntryCallback entryCallback) {
        if ("com.calravik.work-trigger".equals(intent.getAction())) {
            String stringExtra = intent.getStringExtra("extra-work-name");
            // On API 31 and later, a name without the expedited prefix is not handled here; it is
            // re-enqueued as expedited one-time work under the prefixed name, and handle does the
            // work when that name comes back with the prefix.
            if (!Boolean.valueOf(stringExtra.startsWith("expedited-")).booleanValue() && Build.VERSION.SDK_INT >= 31) {
                stringExtra = new StringBuilder().append("expedited-").append(stringExtra).toString();
                Data build = new Data.Builder().putString("work-name", stringExtra).build();
                // When the expedited quota is used up, the request runs as ordinary one-time work
                // instead of being rejected.
                OneTimeWorkRequest build2 = new OneTimeWorkRequest.Builder(PlotWorker.class).setInputData(build).addTag("plotwork").setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
                // KEEP ignores a second trigger for the same name while the first expedited
                // request is still pending.
                Operation enqueueUniqueWork = WorkManager.getInstance(this.context).enqueueUniqueWork(stringExtra, ExistingWorkPolicy.KEEP, build2);
                observeOperation(enqueueUniqueWork, stringExtra);
            } else {
                if (stringExtra.startsWith("expedited-")) {
                    // Strips the 10-character prefix so the comparisons below see the plain name:
                    // expedited-X becomes X.
                    stringExtra = stringExtra.substring(10);
                }
                // The context found here is used for logging and the callbacks, then released by
                // clearCurrent after whichever branch runs.
                Option<PlotContext> findByTrigger = this.triggerRunner.findByTrigger(TriggerType2.TRIGGER_JOB, AndroidXWorkScheduler.class);
                PlotLogger.logDebug(this.context, findByTrigger, "AndroidXWorkScheduler", "Starting in background for task: %s", stringExtra);
                if ("Plot-Retry-Dataupdate".equals(stringExtra)) {
                    // Each retry run raises the failure count by one before it is handled, so the
                    // next retry scheduled by scheduleDataUpdateRetry waits 60 seconds longer.
                    int intValue = this.helper.getNotificationFailureCount().getOrElse(Integer.valueOf(0)).intValue();
                    this.helper.setNotificationFailureCount(intValue + 1);
                }
                if ("Plot-Efficient-Dataupdate".equals(stringExtra) || "Plot-Fallback-Dataupdate".equals(stringExtra) || "Plot-Retry-Dataupdate".equals(stringExtra)) {
                    this.callbacks.onTriggerJob(entryCallback, findByTrigger);
                    WorkManager instance = WorkManager.getInstance(this.context);
                    // After any data-update run, the 8-hour fallback job is enqueued again;
                    // because of KEEP this changes nothing if it is still scheduled.
                    enqueuePeriodic(instance, 28800, 1800, NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");
                } else if ("Plot-Refresh".equals(stringExtra)) {
                    this.callbacks.onTriggerStart(entryCallback, findByTrigger);
                } else if ("Plot-Dwell-Check".equals(stringExtra)) {
                    this.callbacks.onTriggerStart(entryCallback, findByTrigger);
                }
                this.triggerRunner.clearCurrent(findByTrigger);
            }
        } else if ("com.calravik.work-initialize".equals(intent.getAction())) {
            // The initialize action enqueues the same three periodic jobs as onStop.
            onStop();
        }
    }
}
