/*
 * Gathers up to eight daily log files written by FileLogger, from seven days ago through today,
 * and packs them into one gzip file in the app cache, headed by lines describing the device, app
 * and SDK setup. exportLogs waits for a location permission and accuracy pair from the
 * PermissionStateProvider, then builds the archive when that pair arrives. The ResultHandler
 * receives the archive file. It receives an empty Option when no log file exists or the write
 * fails.
 */
package com.calravik.retail.android.internal.logging;

import android.content.Context;
import android.os.Build;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Stream;
import com.calravik.retail.android.internal.api.Target2;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.monitor.AccuracyNames;
import com.calravik.retail.android.internal.monitor.IntPair;
import com.calravik.retail.android.internal.monitor.PermissionNames;
import com.calravik.retail.android.internal.monitor.PermissionStateProvider;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public final class LogExporter implements Target2 {

    /**
     * Must match the prefix FileLogger was given, because file names are rebuilt here with
     * FileLogger.fileFor.
     */
    public final String logPrefix;
    public final Clock clock;
    public final Stream appInfo;
    public final PermissionStateProvider deviceInfo;
    public final Settings settings;
    public final Context context;
    /**
     * An empty value is reported in the header as "Not used!".
     */
    public final Option<Integer> playServicesVersion;
    public final String logExtension;

    public LogExporter(Clock clock,
                       Stream appInfo,
                       PermissionStateProvider deviceInfo,
                       Settings settings,
                       Context context,
                       String logPrefix,
                       Option<Integer> playServicesVersion) {

        Preconditions.requireNonNull(clock);
        Preconditions.requireNonNull(appInfo);
        Preconditions.requireNonNull(deviceInfo);
        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(playServicesVersion);

        this.clock = clock;
        this.appInfo = appInfo;
        this.deviceInfo = deviceInfo;
        this.settings = settings;
        this.context = context;
        this.logPrefix = logPrefix;
        // Fixed to ".log", the same extension FileLogger.log passes to fileFor.
        this.logExtension = ".log";
        this.playServicesVersion = playServicesVersion;
    }

    public final void exportLogs(final ResultHandler callback) {
        // The export starts only when deviceInfo invokes the listener, always with header lines;
        // each further invocation deletes and rewrites the same archive.
        deviceInfo.addListener(ret -> buildExport(true, callback, ret));
    }

    private void buildExport(boolean extraInfo, final ResultHandler callback, final IntPair ret) {
        // Fixed name in the cache directory, so each export replaces the previous archive.
        final String filename = context.getCacheDir() + File.separator + "plotdebug.log.gz";

        // try to delete any leftovers before writing
        new File(filename).delete();

        // gather all the log file names
        ArrayList<File> logFiles = new ArrayList<>();
        Date now = clock.getDate();

        List<String> prefix = new ArrayList<>();

        if (extraInfo) {
            // ret.first is read as the location permission and ret.second as the accuracy, each
            // turned into text by the name helpers below.
            int locationPermission = ret.first;
            int locationAccuracy = ret.second;

            Date d = clock.getDate();
            // Every header line starts with this localized date-time followed by " INFO  " with
            // two spaces.
            String plotPrefix = String.format("%s INFO  ", DateFormat.getDateTimeInstance().format(d));

            prefix = new ArrayList<>();

            // Shadows the field of the same name with its text form.
            String playServicesVersion = this.playServicesVersion.isEmpty()
                    ? "Not used!"
                    : this.playServicesVersion.get().toString();

            String platformVersion = Build.VERSION.RELEASE;

            prefix.add(plotPrefix + "Plot debug log - Phone information:");
            prefix.add(plotPrefix + " plot_status: " + (Plot.isEnabled() ? "enabled" : "disabled"));
            prefix.add(plotPrefix + " plot_version: " + Plot.getVersion());
            prefix.add(plotPrefix + " location_services: " + PermissionNames.locationPermissionName(locationPermission));
            prefix.add(plotPrefix + " location_accuracy: " + AccuracyNames.accuracyName(locationAccuracy));
            // appInfo must be a PendingIntents at runtime; any other Stream throws ClassCastException
            // here.
            prefix.add(plotPrefix + " app_name: " + ((PendingIntents) appInfo).getAppName());
            prefix.add(plotPrefix + " app_version: " + ((PendingIntents) appInfo).getAppVersion());
            prefix.add(plotPrefix + " platform: Android");
            prefix.add(plotPrefix + " platform_version: " + (platformVersion == null ? "unknown" : platformVersion));
            prefix.add(plotPrefix + " framework: " + ((PendingIntents) appInfo).getFramework());
            prefix.add(plotPrefix + " framework_version: " + ((PendingIntents) appInfo).getFrameworkVersion());
            prefix.add(plotPrefix + " hardware_manufacturer: " + ((PendingIntents) appInfo).getManufacturer());
            prefix.add(plotPrefix + " hardware_model: " + ((PendingIntents) appInfo).getModel());
            // Each has_* line prints true when a receiver class is found for the named action and
            // false when the lookup comes back empty.
            prefix.add(plotPrefix + " has_notification_filter: " + !PendingIntents.findReceiverClass("plot.FilterNotifications", None.getInstance(), ((PendingIntents) appInfo).context).isEmpty());
            prefix.add(plotPrefix + " has_custom_notification_handler: " + (PackageIntents.countOpenReceivers(((PendingIntents) appInfo).context) > 0));
            prefix.add(plotPrefix + " has_custom_geotrigger_handler: " + !PendingIntents.findReceiverClass("plot.HandleGeotriggers", None.getInstance(), ((PendingIntents) appInfo).context).isEmpty());
            prefix.add(plotPrefix + " google_play_services_library_version: " + playServicesVersion);
            // An empty getUseAwareness prints false; settings must be non-null by this point.
            prefix.add(plotPrefix + " combined_monitoring: " + String.valueOf(this.settings.getUseAwareness().getOrElse(Boolean.FALSE)));
            prefix.add(plotPrefix + " has_event_filter: " + PendingIntents.findReceiverClass("plot.FilterEvents", None.getInstance(), ((PendingIntents) appInfo).context).isDefined());
        }

        // i runs from -7 to 0, eight days oldest first, so logs enter the archive in date order;
        // 86400000 * i is int arithmetic of at most 604,800,000 in size, inside int range.
        for (int i = -7; i <= 0; i++) {
            Date d = new Date(now.getTime() + 86400000 * i);
            File logFile = FileLogger.fileFor(logPrefix, logExtension, d);

            if (logFile.exists()) {
                logFiles.add(logFile);
            }
        }

        // Header lines are never exported alone: with no log files the handler gets an empty
        // Option and the deleted archive is not recreated.
        if (logFiles.isEmpty()) {
            callback.handle(None.getInstance());
            return;
        }

        Option<File> option;

        try {
            // A failure part-way can leave a partial archive on disk; the next export deletes it
            // first.
            writeGzip(prefix, logFiles, filename);
            option = new Some<>(new File(filename));
        } catch (IOException e) {
            PlotLogger.logError(LogExporter.this.context, "PublicLogExporter", "Failed to mail log.", e);
            option = None.getInstance();
        }

        // Called after writeGzip has closed the file, so on success the handler gets a finished
        // archive.
        callback.handle(option);
    }

    /**
     * Writes the prefix lines as UTF-8, each ending in "\n", then copies each log's raw bytes in
     * list order; try-with-resources closes the gzip stream before the file stream, which
     * completes the gzip trailer.
     */
    public final void writeGzip(List<String> prefix, List<File> logs, String zipFileName) throws IOException {
        try (FileOutputStream fileOutput = new FileOutputStream(zipFileName);
             GZIPOutputStream gzipOutput = new GZIPOutputStream(fileOutput)) {
            Charset utf8 = StandardCharsets.UTF_8;

            for (String prefixLine : prefix) {
                gzipOutput.write(prefixLine.getBytes(utf8));
                gzipOutput.write("\n".getBytes(utf8));
            }

            for (File log : logs) {
                try (FileInputStream fis = new FileInputStream(log)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    // read returns -1 at end of file and may fill fewer than 1024 bytes, so only
                    // len bytes are written each pass.
                    while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
                        gzipOutput.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
