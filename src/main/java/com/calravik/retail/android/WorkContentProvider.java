/*
 * Content provider used only for its onCreate, which the platform runs as the app process starts,
 * to send a work-initialize intent to the broadcast handler on a background thread. Its data
 * methods are empty and return null or zero.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.calravik.retail.android.internal.di.BroadcastHandler;
import com.calravik.retail.android.internal.helpers.AsyncRunner;
import com.calravik.retail.android.internal.helpers.PlotLogger;

/**
 * WorkContentProvider is responsible for initializing scheduled tasks early in the process lifecycle
 */
public final class WorkContentProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    // Runs off the main thread so startup is not held up; true is returned before initialization
    // finishes.
    AsyncRunner.runOnBackground(this::initializeTasks);
    return true;
  }

  private void initializeTasks() {
    Context context = getContext();

    try {
      // Explicit intent aimed at PlotBroadcastHandler, passed directly to handleBroadcast instead
      // of being sent as a system broadcast.
      Intent intent = new Intent("com.calravik.work-initialize", null, context, PlotBroadcastHandler.class);
      BroadcastHandler.handleBroadcast("WorkContent", context, intent);
    } catch (Exception e) {
      // Any failure is logged and swallowed, so a startup error cannot escape this background
      // task.
      PlotLogger.logError(context, "WorkContent", "Failed to initialize tasks", e);
    }
  }

  // unimplemented methods to fulfill the ContentProvider class.

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
