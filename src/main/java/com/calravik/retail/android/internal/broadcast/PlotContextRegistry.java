/*
 * Keeps the live PlotContexts keyed by their uuid string, each with a reference count.
 * findByTrigger creates and registers a context, setCurrent raises its count and clearCurrent
 * lowers it. When the count reaches zero the context is removed, its buffered debug log is sent as
 * an event, and contexts older than three minutes are swept out. findByIntent looks a context up
 * by the id carried in an intent extra.
 */
package com.calravik.retail.android.internal.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class PlotContextRegistry implements NotificationLookup {
    /**
     * Guards every change to a context's lock count, so increments and decrements from different
     * threads do not interleave.
     */
    public final Object lock = new Object();
    public final Clock clock;
    public final Context context;
    public final EventStore debugLogger;
    public final Map<String, PlotContext> contexts;
    public final int timeoutMillis;

    public PlotContextRegistry(@NonNull Clock clock,
                               @NonNull EventStore debugLogger,
                               @NonNull Context context) {
        this.clock = clock;
        this.debugLogger = debugLogger;
        // The synchronized map makes single calls thread-safe; iteration still needs a
        // synchronized block on the map itself, as clearCurrent uses.
        contexts = Collections.synchronizedMap(new HashMap<String, PlotContext>());
        this.context = context;
        this.timeoutMillis = 3 * 60 * 1000; // 3 minutes.
    }

    //Check if we have a context key, given the intent. If it exists, we return the context matching the key.
    @Override
    final public Option<PlotContext> findByIntent(@NonNull final Intent intent) {
        final String contextID = intent.getStringExtra("CONTEXT_INTENT_ID");
        // An intent without the id extra, or with an id that is no longer registered, gives None.
        if (contextID == null) {
            PlotLogger.logDebug(context,
                    None.getInstance(),
                    "PlotContext",
                    "Intent %s doesn't contain plotContext key",
                    intent.getAction());
            return None.getInstance();
        } else {
            return contexts.containsKey(contextID) ? new Some<>(contexts.get(contextID)) : None.getInstance();
        }
    }

    @Override
    final public void clearCurrent(@NonNull Option<PlotContext> wrappedContext) {
        // Empty or unregistered contexts are ignored, so a second clear after removal does
        // nothing.
        if (isRegistered(wrappedContext)) {
            boolean released;
            synchronized (lock) {
                adjustRefCount(wrappedContext.get(), false);
                // Read inside the same lock as the decrement, so this thread sees the count it
                // just produced. A count of 1 drops to 0 and the context is released; a count of 2
                // drops to 1 and it stays.
                released = wrappedContext.get().lock == 0;
            }
            if (released) {
                removeContext(wrappedContext.get());
                ArrayList<PlotContext> contextsToClear = new ArrayList<>();
                Calendar c = clock.getCalendar();
                // Expired contexts are collected first and removed after the loop, because
                // removing from the map while iterating its entry set would break the iteration.
                synchronized (contexts) {
                for (Map.Entry<String, PlotContext> map : contexts.entrySet()) {
                    PlotContext plotContext = map.getValue();

                    // Timeout PlotContexts that have been around for too long (3 mins).
                    c.setTime(plotContext.creationDate);
                    // A context created at t has a limit of t + 180000 ms. A check at t + 181 s
                    // falls after it, so the context times out even if its count is above zero.
                    c.add(Calendar.MILLISECOND, timeoutMillis);
                    if (clock.getDate().after(c.getTime())) {
                        contextsToClear.add(plotContext);
                        PlotLogger.logDebug(context,
                                None.getInstance(),
                                "PlotContext",
                                "PlotContext timeout: %s",
                                plotContext.toString());
                    }
                }
                }
                for (PlotContext removeContext : contextsToClear) {
                    removeContext(removeContext);
                }
            }
        }
    }

    public final boolean isRegistered(@NonNull Option<PlotContext> context) {
        if (context.isEmpty()) {
            return false;
        }
        // A context counts as registered while its uuid string is still a key in contexts.
        if (!contexts.containsKey(context.get().uuid.toString())) {
            context.get().toString();
            return false;
        }

        return true;
    }

    @Override
    final public Option<PlotContext> findByTrigger(@NonNull TriggerType2 type,
                                                   @NonNull Class<?> creationIntent) {
        return findByTriggerAndName(type, "", creationIntent);
    }

    @Override
    final public Option<PlotContext> findByTriggerAndName(@NonNull TriggerType2 type,
                                                          @NonNull String regionID,
                                                          @NonNull Class<?> creationIntent) {
        // Each call makes a new context stamped with the current clock date and registers it; the
        // result is always Some.
        final PlotContext plotContext = new PlotContext(type, creationIntent, clock.getDate());
        contexts.put(plotContext.uuid.toString(), plotContext);
        return new Some<>(plotContext);
    }

    public final void removeContext(PlotContext plotContext) {
        // A debug log event is sent only when the context's log buffer has content; the buffer is
        // read under its own lock.
        if (plotContext.logContext.hasContent()) {
            Date creationDate = clock.getDate();
            HashMap<String, String> properties = new HashMap<>();
            String contents = "";
            synchronized (plotContext.logContext.lock) {
                contents = plotContext.logContext.buffer.toString();
            }
            properties.put("contents", contents);
            debugLogger.logEventWithTrigger("debuglog_entry", creationDate,
                    properties,
                    new Some(plotContext));
            plotContext.uuid.toString();
        }
        // Removal by uuid happens whether or not anything was logged.
        contexts.remove(plotContext.uuid.toString());
    }

    @Override
    final public void setCurrent(@NonNull Option<PlotContext> wrappedContext) {
        if (isRegistered(wrappedContext) && contexts.containsKey(wrappedContext.get().uuid.toString())) {
            adjustRefCount(wrappedContext.get(), true);
        }
    }

    /**
     * lockUp true adds one to the context's count; false subtracts one.
     */
    public final void adjustRefCount(PlotContext plotContext, boolean lockUp) {
        synchronized (lock) {
            if (lockUp) {
                plotContext.lock++;
            } else {
                plotContext.lock--;
            }
        }
    }
}
