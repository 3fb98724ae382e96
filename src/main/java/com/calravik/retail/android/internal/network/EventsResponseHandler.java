/*
 * Maps the string reply of an event upload onto a Failure callback. A successful reply with a null
 * or empty body counts as completed. A non-empty body is parsed into a TriggerKey, and when its
 * inside flag is false it becomes an HttpException built from regionId and groupId. Every
 * exception, including parse errors, goes to onSendFailed.
 */
package com.calravik.retail.android.internal.network;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.api.Outcome;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.json.ResponseUnmarshaller;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.trigger.TriggerKey;
import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

public final class EventsResponseHandler implements StringResponseCallback {

  public final Outcome.Failure callback;
  public final Set<Event> events;
  public final Option<PlotContext> plotContext;

  public EventsResponseHandler(final Outcome.Failure callback,
                        final Set<Event> events, final Option<PlotContext> plotContext) {
    this.callback = callback;
    this.events = events;
    this.plotContext = plotContext;
  }

  @Override
  public void onResponse(final HttpResponse<String> response) {
    try {
      if (response.body != null && !response.body.isEmpty()) {
        final TriggerKey triggerKey = ResponseUnmarshaller.parseResponse(response.body);
        if (!triggerKey.inside) {
          throw new HttpException(HttpException.buildMessage(triggerKey.regionId, triggerKey.groupId));
        }
      }
      callback.onSendCompleted(events, plotContext);
    } catch (final Exception e) {
      callback.onSendFailed(e, plotContext);
    }
  }

  @Override
  public void onFailure(final Option<HttpResponse<String>> httpResponse, final Option<Exception> error) {
    try {
      // A present response is parsed for error details and always rethrown as HttpException.
      // Otherwise the transport exception is rethrown, so the single catch reports both cases.
      if (!httpResponse.isEmpty()) {
        final TriggerKey triggerKey = ResponseUnmarshaller.parseResponse(httpResponse.get().body);
        throw new HttpException(HttpException.buildMessage(triggerKey.regionId, triggerKey.groupId));
      } else {
        throw error.get();
      }
    } catch (final Exception e) {
      callback.onSendFailed(e, plotContext);
    }
  }
}
