/*
 * Uploads tracked events to the service and reports the result through Outcome callbacks.
 * sendEvents posts a hand-built JSON body to the storeEvents path through
 * HttpClient.fetchStringAsync, and EventsResponseHandler turns the reply into onSendCompleted or
 * onSendFailed. storeEventsAndLoadNotifications serializes a ConfigResponse with location,
 * delivery settings and tokens, posts it through fetchAsync, and passes the parsed GeohashResponse
 * to the Success callback, timing the call with a Firebase trace held in the shared
 * PerformanceTracker. Both methods skip the network when no token is given, and both drop device
 * and advertising IDs in private mode. buildEventPayloads turns each event's timestamp into an age
 * in seconds.
 */
package com.calravik.retail.android.internal.network;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.beacon.PerformanceTracker;
import com.calravik.retail.android.internal.config.ConfigResponse;
import com.calravik.retail.android.internal.config.DeliverySettings;
import com.calravik.retail.android.internal.config.RegionInfo;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Outcome;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.geohash.GeohashResponse;
import com.calravik.retail.android.internal.json.JsonMarshaller;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.Token;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.platform.NotificationsManager;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventUploader implements Outcome {

  /**
   * Must be an HttpClient at runtime: both upload methods cast it before sending, so any other
   * HttpTransport fails with ClassCastException.
   */
  public final HttpTransport transport;
  public final Clock clock;

  /**
   * Supplies the install ID sent as deviceId, and is asked for it only when private mode is off.
   */
  public final NotificationsManager deviceIdProvider;
  /**
   * Shared with the request callbacks: its trace field holds the current data-update trace and is
   * replaced by each new call.
   */
  public final PerformanceTracker metrics;
  public final Settings settings;

  /**
   * Always empty, so requests carry only the headers HttpClient adds itself.
   */
  public final Map<String, String> extraHeaders = Collections.emptyMap();

  /**
   * Used when the settings hold no base URL (PLOT_BASE_URL).
   */
  public static final String DEFAULT_BASE_URL = "https://client-api.acme.example/v2/client";

  public EventUploader(final HttpTransport transport, final Clock clock, final NotificationsManager deviceIdProvider,
                final PerformanceTracker metrics, final Settings settings) {
    this.transport = transport;
    this.clock = clock;
    this.deviceIdProvider = deviceIdProvider;
    this.metrics = metrics;
    this.settings = settings;
  }

  /**
   * Uploads events without loading notifications. With no token, the events are reported as
   * completed and no request is made. Otherwise the outcome arrives later on the callback, except
   * for JSON errors, which throw MarshallerException to the caller.
   */
  public void sendEvents(final Set<Event> events, final Option<String> advertisingId,
                         final Option<Boolean> advertisingIdOptOut,
                         final Map<String, String> segmentationProperties,
                         final Failure callback, final Option<String> token, final Option<PlotContext> plotContext) {

    if (token.isEmpty()) {
      callback.onSendCompleted(events, plotContext);
      return;
    }

    try {
      // A malformed base URL raises URISyntaxException, which is reported through onSendFailed
      // below.
      final String apiUrl = settings.getBaseUrl().getOrElse(DEFAULT_BASE_URL);
      final URI storeEventsUri = new URI(apiUrl + "/storeEvents");
      final List<RegionInfo> eventPayloads = buildEventPayloads(events);

      // When getPrivateMode() is Some(true), device and advertising IDs are left out; None
      // counts as false. The raw setting is still sent as privateMode.
      final boolean privateModeEnabled = settings.getPrivateMode().getOrElse(false);
      final Option<String> deviceId = privateModeEnabled ? None.getInstance() : new Some<>(deviceIdProvider.getOrCreateInstallId());
      final Option<String> advertisingId1 = privateModeEnabled ? None.<String>getInstance() : advertisingId;
      final Option<Boolean> privateMode = settings.getPrivateMode();
      final JSONObject json = new JSONObject();
      try {
        if (deviceId.isDefined()) {
          json.put("deviceId", deviceId.get());
        }
        // The events key is always written, even for an empty set. The optional keys appear only
        // when their Option is defined or the map is non-empty.
        json.put("events", JsonMarshaller.eventsToJson(eventPayloads));
        if (advertisingId1.isDefined()) {
          json.put("advertisingId", advertisingId1.get());
        }
        if (advertisingIdOptOut.isDefined()) {
          json.put("advertisingOptOut", advertisingIdOptOut.get());
        }
        if (!segmentationProperties.isEmpty()) {
          json.put("segmentationProperties", JsonMarshaller.mapToJson(segmentationProperties));
        }
        if (privateMode.isDefined()) {
          json.put("privateMode", privateMode.get());
        }
      } catch (final JSONException e) {
        // Wraps the JSON error. The URISyntaxException handler does not catch it, so it leaves
        // sendEvents instead of reaching the callback.
        throw new MarshallerException(e);
      }
      final Option<String> jsonBody = new Some<>(json.toString());

      // The token becomes the Basic-auth password. token.get() has a value here because the empty
      // case returned early.
      final HttpRequest.Credentials credentials = new HttpRequest.Credentials(token.get());

      // EventsResponseHandler later maps the string reply to onSendCompleted or onSendFailed with
      // the same events and plot context.
      final HttpRequest request =
          new HttpRequest(storeEventsUri, new Some<>(credentials), extraHeaders, jsonBody);

      ((HttpClient) transport).fetchStringAsync(
          request, new EventsResponseHandler(callback, events, plotContext));
    } catch (final URISyntaxException e) {
      callback.onSendFailed(e, plotContext);
    }
  }

  /**
   * Uploads events and, in the same request, fetches notification data for the given location. A
   * 2xx reply gives onDataUpdate with Some(GeohashResponse). HTTP, parsing, callback and URI
   * failures give onError.
   */
  public void storeEventsAndLoadNotifications(
          final Set<Event> events,
          final GeoPoint location,
          final float accuracy,
          final Option<Long> timeOfDeparture,
          final Option<String> advertisingId,
          final Option<Boolean> advertisingIdOptOut,
          final Map<String, String> segmentationProperties, final Success callback,
          final Option<String> token,
          final boolean storeLocation,
          final TriggerType2 triggerType,
          final int storeMaximumEventAgeInDays,
          final boolean storeOnlyLatestMessage,
          final String elasticUrl,
          final boolean elasticDisabled, final boolean updateDisabled, final Collection<Token> tokens, final Option<PlotContext> plotContext) {

    // With no token, the events and location are handed back without response data, and no trace
    // or request is started.
    if (token.isEmpty()) {
      callback.onDataUpdate(events, location, None.<GeohashResponse>getInstance(), token, plotContext);
      return;
    }

    // Start performance tracking
    try {
      // Any Firebase failure here is ignored, so tracking never prevents the upload.
      if (metrics.enabled) {
        metrics.trace = FirebasePerformance.getInstance().newTrace("dataupdate_trace");
        metrics.trace.start();
      }
    } catch (final Exception e) {
      e.getMessage();
    }

    try {
      // Taken before the body is built, so network_request_time_ms also covers serialization and
      // the async hand-off.
      final long startTime = System.currentTimeMillis();

      // Build request uri and body
      final String apiUrl = settings.getBaseUrl().getOrElse(DEFAULT_BASE_URL);

      final String uri = apiUrl + "/storeEventsAndLoadNotifications";

      final URI storeEventsAndLoadNotificationsUri = new URI(uri);
      final List<RegionInfo> eventPayloads = buildEventPayloads(events);

      final List<String> generatedResponseKeys;
      // With storeLocation, a copy of the shared ConfigResponse.keys gets the extra beacon key,
      // which leaves the static list untouched for later calls. Otherwise the shared list is
      // passed as is.
      if (storeLocation) {
        generatedResponseKeys = new ArrayList<>(ConfigResponse.keys);
        generatedResponseKeys.add("beacon");
      } else {
        generatedResponseKeys = ConfigResponse.keys;
      }

      // The elastic flag is inverted for the payload: elasticDisabled false gives an enabled
      // setting. The trigger type is sent by its key.
      final DeliverySettings deliverySettings = new DeliverySettings(
              !elasticDisabled, elasticUrl, storeOnlyLatestMessage, triggerType.key,
              storeMaximumEventAgeInDays, updateDisabled);

      // Uses the same private-mode rule as sendEvents: with Some(true), both IDs become None while
      // privateMode is still sent.
      final boolean privateModeEnabled = settings.getPrivateMode().getOrElse(false);
      final Option<String> deviceId = privateModeEnabled ? None.getInstance() : new Some<>(deviceIdProvider.getOrCreateInstallId());
      final Option<String> advertisingId1 = privateModeEnabled ? None.<String>getInstance() : advertisingId;
      final Option<Boolean> privateMode = settings.getPrivateMode();
      final String jsonBody = JsonMarshaller.requestToJson(new ConfigResponse(
              deviceId, eventPayloads, location, accuracy, timeOfDeparture, advertisingId1,
              advertisingIdOptOut, segmentationProperties, generatedResponseKeys, deliverySettings,
              tokens, privateMode));

      final HttpRequest.Credentials credentials = new HttpRequest.Credentials(token.get());

      final HttpRequest request =
          new HttpRequest(
              storeEventsAndLoadNotificationsUri,
              new Some<>(credentials),
              extraHeaders,
              new Some<>(jsonBody));

      // Send and handle request
      ((HttpClient) transport).fetchAsync(
          request,
          new ResponseCallback<GeohashResponse>() {
            // The elapsed time and status code go onto the trace. Any trace exception is ignored,
            // so the reply is still delivered.
            @Override
            public void onResponse(final HttpResponse<GeohashResponse> response) {
              // Track time for successful requests.
              final long elapsed = System.currentTimeMillis() - startTime;
              try {
                if (metrics.enabled) {
                  metrics.trace.putMetric("network_request_time_ms", elapsed);
                }
              } catch (final Exception e) {
                e.getMessage();
              }

              final int statusCode = response.statusCode;
              try {
                if (metrics.enabled) {
                  metrics.trace.putAttribute("response_code", Integer.toString(statusCode));
                }
              } catch (final Exception e) {
                e.getMessage();
              }
              if (statusCode >= 200 && statusCode < 300) {
                try {
                  // The body is cast to GeohashResponse. Only 2xx codes get here; for example, 204
                  // passes and 304 does not. A cast failure, or an exception from
                  // putGeohashAttributes or onDataUpdate, goes to onError.
                  final Some<GeohashResponse> some = new Some<>((GeohashResponse) response.body);
                  metrics.putGeohashAttributes(some);
                  callback.onDataUpdate(events, location, some, token, plotContext);
                } catch (final Exception e) {
                  callback.onError(e, plotContext);
                }
              } else {
                // Other codes become an HttpException whose message includes the status as text,
                // for example "404".
                final Exception exception =
                    new HttpException(
                        HttpException.buildMessage(
                            None.getInstance(),
                            new Some<>(Integer.toString(response.statusCode))));
                callback.onError(exception, plotContext);
              }
            }

            // HttpClient.Result requires an exception on failure, so error.get() has a value when
            // this is called from fetchAsync.
            @Override
            public void onFailure(
                final Option<HttpResponse<GeohashResponse>> response,
                final Option<Exception> error) {
              // Track time for failure
              final long elapsed = System.currentTimeMillis() - startTime;
              try {
                if (metrics.enabled) {
                  metrics.trace.putMetric("network_request_time_ms", elapsed);
                }
              } catch (final Exception e) {
                e.getMessage();
              }
              callback.onError(error.get(), plotContext);
            }
          });
    } catch (final URISyntaxException e) {
      // No request was sent, so the error is reported and the response trace is stopped at once.
      callback.onError(e, plotContext);
      metrics.stopResponseTrace();
    }
  }

  /**
   * Builds one RegionInfo per event, in the set's iteration order, with one clock reading for the
   * whole batch. Example: with the clock at 10000 ms and an event at 7500 ms, the diff is 2500 ms
   * and integer division gives an age of 2 seconds. An event later than the clock gets a negative
   * age.
   */
  public List<RegionInfo> buildEventPayloads(final Set<Event> events) {
    final List<RegionInfo> eventPayloads = new ArrayList<>(events.size());
    final long now = this.clock.getDate().getTime();

    for (final Event event : events) {
      final long diff = now - event.getTime().getTime();
      final int seconds = (int) (diff / 1000);
      final RegionInfo eventPayload =
          new RegionInfo(event.getId(), event.getType(), seconds, event.getExtra());
      eventPayloads.add(eventPayload);
    }
    return eventPayloads;
  }
}
