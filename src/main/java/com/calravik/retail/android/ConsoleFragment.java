/*
 * Shows a diagnostic console page in a WebView inside a SwipeRefreshLayout. Both fragments build
 * their view through the static NativeFragment.inflateView, which wires pull-to-refresh, turns on
 * the spinner and calls loadConsole. loadConsole registers a hook with the recorder taken from the
 * shared ServiceContainer. When the hook gets a ContextualPageData, it renders either the data's
 * name or a full HTML page of check times, the last location and one table block per
 * NotificationStatus. It then loads that page and stops the spinner on the UI thread, and each
 * pull repeats the same path with the same views.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calravik.retail.android.internal.broadcast.ConsoleReportTask;
import com.calravik.retail.android.internal.broadcast.NotificationStatusRecorder;
import com.calravik.retail.android.internal.di.ServiceContainer;
import com.calravik.retail.android.internal.helpers.DateFormats;
import com.calravik.retail.android.internal.html.HtmlTableRow;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.trigger.ContextualPageData;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;
import java.util.Locale;

public final class ConsoleFragment extends Fragment {
  public static ConsoleFragment newInstance() {
    return new ConsoleFragment();
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Builds the same view as NativeFragment through its static helper, using this fragment's host
    // activity; the view from the super call is not used.
    View view = NativeFragment.inflateView(inflater, container, getActivity());
    return view;
  }

  /**
   * Nested fragment whose static helpers hold all the console logic, so the outer fragment can
   * reuse them without creating an instance.
   */
  public static final class NativeFragment extends Fragment {
    public static final int DEFAULT_INDEX = 0;

    public static NativeFragment newInstance() {
      return new NativeFragment();
    }

    public static View inflateView(
      LayoutInflater inflater, ViewGroup container, final Activity activity) {
      // attachToRoot is false, so the container only supplies layout parameters and the caller
      // returns the view itself.
      View view = inflater.inflate(R.layout.plot_console_fragment, container, false);
      final WebView webView = view.findViewById(R.id.plot_console_web_view);
      final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
      // Registered before the first load so that each pull reruns loadConsole with these same
      // three objects.
      registerRefreshListener(webView, activity, swipeRefreshLayout);
      // The spinner is switched on here for the first load; only the Runnable posted from onData
      // switches it off again.
      swipeRefreshLayout.setRefreshing(true);
      loadConsole(webView, activity, swipeRefreshLayout);
      webView.setWebChromeClient(new WebChromeClient());
      // A plain WebViewClient makes the WebView load navigations itself instead of handing URLs to
      // another app.
      webView.setWebViewClient(new WebViewClient());
      return view;
    }

    public static void registerRefreshListener(
      WebView webView, Activity activity, SwipeRefreshLayout swipeRefreshLayout) {
      swipeRefreshLayout.setOnRefreshListener(() -> loadConsole(webView, activity, swipeRefreshLayout));
    }

    @Override
    public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      return inflateView(inflater, container, this.getActivity());
    }

    public static void loadConsole(
      final WebView webView,
      final Activity activity,
      final SwipeRefreshLayout swipeRefreshLayout) {
        // Called only for its side effect: the return value is dropped and the next line reads the
        // static ServiceContainer.instance, so this call has to come first.
        ServiceContainer.getInstance(activity);
        NotificationStatusRecorder recorder = ServiceContainer.instance.getSettingsManager();
        // The hook captures the three views, and each onData call rebuilds the whole page from
        // scratch, so nothing from an earlier load is kept.
        NotificationStatusRecorder.Hook hook = new NotificationStatusRecorder.Hook() {
          @Override
          public void onData(ContextualPageData contextualPageData) {
            final String html;
            // With no status items, the page is just the data's name string, loaded as HTML with
            // no styling.
            if(contextualPageData.items.isEmpty()) {
              html = contextualPageData.name.get();
            } else {
              // Fields map to labels by position: startDate to geofence check, endDate to beacon
              // check, createdAt to external region check, updatedAt to full update and expiresAt
              // to quick update.
              String lastGeofenceCheck = formatDate(contextualPageData.startDate);
              String lastBeaconCheck = formatDate(contextualPageData.endDate);
              String lastExternalRegionCheck = formatDate(contextualPageData.createdAt);
              String lastFullUpdate = formatDate(contextualPageData.updatedAt);
              String lastQuickUpdate = formatDate(contextualPageData.expiresAt);
              // Empty content gives blank cells; otherwise latitude 52.1 and longitude 4.3 give
              // "52.1,4.3", and an accuracy of 12.6 rounds to "13m".
              String lastLocation = contextualPageData.content.isEmpty() ? "": contextualPageData.content.get().latitude + "," + contextualPageData.content.get().longitude;
              String lastLocationAccuracy = contextualPageData.content.isEmpty() ? "": Math.round(contextualPageData.content.get().accuracy) + "m";

              StringBuilder statusBuilder = new StringBuilder();
              for (NotificationStatus status : contextualPageData.items.get()) {
                // Negative values mean the device is inside the region; -1 when the radius is unknown
                int distanceToEdge;
                if (status.matchRange.isDefined()) {
                  // Example: distance 80 and match range 100 give -20, shown below as "20m
                  // (inside)"; distance 130 gives 30, shown as 30.
                  distanceToEdge = status.distance.intValue() - status.matchRange.get().intValue();
                } else {
                  distanceToEdge = -1;
                }
                // Each status adds a header row spanning both columns with its geofence name, then
                // six label/value rows built by HtmlTableRow.formatRow.
                statusBuilder.append(String.format(
                    Locale.US,
                    "<tr>\n"
                        + "    <th colspan=\"2\">%1$s</th>\n"
                        + "    </tr>\n",
                    status.geofenceName))
                    .append(HtmlTableRow.formatRow("Distance to edge",
                        !status.matchRange.isDefined()
                            ? "unknown"
                            : distanceToEdge < 0
                            ? -distanceToEdge + "m (inside)"
                            : Integer.valueOf(distanceToEdge)))
                    .append(HtmlTableRow.formatRow("Region type", status.regionType))
                    .append(HtmlTableRow.formatRow("Trigger type", status.triggerType))
                    .append(HtmlTableRow.formatRow("Notification message", status.message))
                    .append(HtmlTableRow.formatRow("Last received",  status.lastReceived))
                    .append(HtmlTableRow.formatRow("Notification status", status.reason));
              }
              String statusHtml = statusBuilder.toString();

              // The stylesheet is passed as argument %1$s rather than written into the format
              // string, so its literal percent signs such as 100% and 50% are not read as format
              // specifiers; arguments 2 to 9 follow the order of the labels in the template.
              html = String.format(Locale.US,
                  "<!doctype html>\n" +
                  "<html>\n" +
                  "<head>\n" +
                  "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" + 
                  "  <title>Example Vendor Console</title>\n" +
                  "  <style>%1$s</style>\n" +
                  "</head>\n" +
                  "<body>\n" +
                  "<br>" +
                  "   <div class=\"row\">\n" +
                      "       <div class=\"column\">Last Geofence check:</div>\n" +
                      "       <div class=\"column\">%2$s</div>\n" +
                      "   </div>" +
                  "   <div class=\"row\">\n" +
                      "       <div class=\"column\">Last Beacon check:</div>\n" +
                      "       <div class=\"column\">%3$s</div>\n" +
                      "   </div>" +
                  "   <div class=\"row\">\n" +
                      "       <div class=\"column\">Last External region check:</div>\n" +
                      "       <div class=\"column\">%4$s</div>\n" +
                      "   </div>" +
                  "<br>" +
                  "   <div class=\"row\">\n" +
                      "       <div class=\"column\">Last location:</div>\n" +
                      "       <div class=\"column\">%5$s</div>\n" +
                      "   </div>" +
                  "   <div class=\"row\">\n" +
                      "       <div class=\"column\">Last location accuracy:</div>\n" +
                      "       <div class=\"column\">%6$s</div>\n" +
                      "   </div>" +
                  "<br>" +
                  "   <div class=\"row\">\n" +
                      "       <div class=\"column\">Last full update:</div>\n" +
                      "       <div class=\"column\">%7$s</div>\n" +
                      "   </div>" +
                  "   <div class=\"row\">\n" +
                      "       <div class=\"column\">Last quick update:</div>\n" +
                      "       <div class=\"column\">%8$s</div>\n" +
                      "   </div>" +
                  "<br>" +
                  "  <table class=\"location-status\">\n" +
                  "  %9$s\n" +
                  "  </table>\n" +
                  "</body>\n" +
                  "\n" +
                  "</html>",
                  "body {\n" +
                  "    font-family: Roboto, sans-serif;\n" +
                  "    width: 100%; \n" +
                  "    margin: 0px;  }\n" +
                  "  table {\n" +
                  "    border-collapse:separate;\n" +
                  "    border-spacing: 0 1em;\n" +
                  "  }\n" +
                  ".row {\n" +
                  "    display: flex;\n" +
                  " }\n" +
                  ".column {\n" +
                  "    flex: 50%;\n" +
                  "    margin-left: 5px;}" +
                  "  .location-status {\n" +
                  "    width: 100%;\n" +
                  "    overflow-wrap: break-word; \n" +
                  "    background-color: #f8f9fa;\n" +
                  "    border: 1px solid #eaecf0;\n" +
                  "    margin-bottom: 5px;\n" +
                  "    border-collapse: collapse; \n" +
                  "  }\n" +
                  "  .location-status th[colspan=\"2\"] {\n" +
                  "    color: white;\n" +
                  "    text-align: center;\n" +
                  "    background: #FE6B0C;\n" +
                  "  }\n" +
                  "  .location-status td {\n" +
                  "    padding: 7px 10px;\n" +
                  "    overflow-wrap: break-word;\n" +
                  "    border-bottom: 1px solid #eaecf0;\n" +
                  "  }\n" +
                  "  .location-status th {\n" +
                  "    padding: 7px 10px;\n" +
                  "    width: 100px;\n" +
                  "    font-weight: bold;\n" +
                  "    vertical-align: top;\n" +
                  "    text-align: left;\n" +
                  "    border-bottom: 1px solid #eaecf0;\n" +
                  "  }\n" +
                  "  .location-status tr:last-child th {\n" +
                  "    border-bottom: 0px;\n" +
                  "  }\n" +
                  "  .location-status tr:last-child td {\n" +
                  "    border-bottom: 0px;\n" +
                  "  }",
                  lastGeofenceCheck,
                  lastBeaconCheck,
                  lastExternalRegionCheck,
                  lastLocation,
                  lastLocationAccuracy,
                  lastFullUpdate,
                  lastQuickUpdate,
                  statusHtml);
            }

            // Posting to the activity's UI thread keeps the WebView and spinner updates on the
            // main thread, which Android views require, whichever thread calls onData.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Both the base URL and the history URL are null; the page carries its CSS inline.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                swipeRefreshLayout.setRefreshing(false);
              }
            });
          }
        };

        // When the recorder is disabled nothing is scheduled, so onData never runs and the spinner
        // turned on earlier stays on.
        if(recorder.enabled) {
          recorder.eventLog.onExit(new ConsoleReportTask(recorder, hook));
        }
    }

    /**
     * An empty option gives an empty cell; otherwise the date is written as 24-hour time, then the
     * short month name, day of month and four-digit year.
     */
    public static String formatDate(Option<Date> option) {
      return option.isEmpty() ? "" : DateFormats.formatWith("HH:mm:ss MMM d yyyy").format(option.get());
    }
  }
}
