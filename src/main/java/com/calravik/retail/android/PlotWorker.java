package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calravik.retail.android.internal.di.BroadcastHandler;
import com.calravik.retail.android.internal.helpers.PlotLogger;

/**
 * PlotWorker is an implementation of the Worker class that runs a scheduled Plot task by forwarding it to the broadcast handler
 */
public final class PlotWorker extends Worker {

  public PlotWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    try {
      // Null when the input data has no "work-name"; it is still forwarded.
      String workTag = getInputData().getString("work-name");
      // Explicit component, so the intent targets PlotBroadcastHandler only.
      Intent intent = new Intent("com.calravik.work-trigger", null, getApplicationContext(), PlotBroadcastHandler.class);
      intent.putExtra("extra-work-name", workTag);
      BroadcastHandler.handleBroadcast("TaskService", getApplicationContext(), intent);
      return Result.success();
    } catch (Exception e) {
      // Any exception is logged and reported as failure instead of crashing the worker.
      PlotLogger.logError(getApplicationContext(), "TaskService", "Failed to run scheduled task", e);
    }
    return Result.failure();
  }
}
