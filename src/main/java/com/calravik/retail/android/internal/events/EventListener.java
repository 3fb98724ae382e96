/*
 * Defines callbacks for enter, exit, dwell and generic events, each taking an EntryCallback, with
 * three of them also taking an optional context. It also provides a composite that forwards every
 * call to each listener in a collection. The composite keeps no state beyond the collection
 * reference. It delivers on the calling thread in the collection's iteration order, so a listener
 * that throws stops delivery to the listeners after it.
 */
package com.calravik.retail.android.internal.events;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * An interface for a listener on events of the type enter/exit/dwell/event.
 */
public interface EventListener {

    void onEnter(EntryCallback logger);

    void onExit(EntryCallback logger);

    void onExitWithData(EntryCallback logger, Option<PlotContext> pctx);

    void onDwell(EntryCallback logger, Option pctx);

    void onEvent(EntryCallback logger, Option<PlotContext> pctx);

    /**
     * Composes multiple EventListeners into one
     */
    final class CompositeEventListener implements EventListener {
        /**
         * The {@code EventListener}s this {@code CompositeEventListener} encapsulates.
         */
        public final Collection<EventListener> listeners;

        /**
         * Creates an {@code CompositeEventListener} encapsulating the listeners passed in the argument.
         */
        public CompositeEventListener(final Collection<EventListener> listeners) {
            // Null is rejected here so the loops below need no check. The collection is stored as
            // passed, so later changes the caller makes to it are seen by the next dispatch, and
            // an empty collection makes every call do nothing.
            Preconditions.requireNonNull(listeners);
            this.listeners = listeners;
        }

        @Override
        public void onEnter(final EntryCallback logger) {
            // An exception from one listener propagates out of the loop and skips the remaining
            // listeners; the same holds for every method below.
            for (EventListener eventListener : listeners) {
                eventListener.onEnter(logger);
            }
        }

        @Override
        public void onExitWithData(final EntryCallback logger, Option<PlotContext> pctx) {
            for (EventListener eventListener : listeners) {
                eventListener.onExitWithData(logger, pctx);
            }
        }

        @Override
        public void onDwell(final EntryCallback logger, Option pctx) {
            for (EventListener eventListener : listeners) {
                eventListener.onDwell(logger, pctx);
            }
        }

        @Override
        public void onEvent(final EntryCallback logger, Option<PlotContext> pctx) {
            for (EventListener eventListener : listeners) {
                eventListener.onEvent(logger, pctx);
            }
        }

        @Override
        public void onExit(final EntryCallback logger) {
            for (EventListener eventListener : listeners) {
                eventListener.onExit(logger);
            }
        }
    }
}
