/*
 * Handles the plugin's settings and control broadcasts: applying a bundle of settings, enabling
 * and disabling the service, sending logs, registering a fake test location and foreground
 * updates. handle routes each action to its branch. Most branches look up the current context with
 * triggerManager.findByTrigger, call one of the lifecycle callbacks, and end with clearCurrent on
 * the same option. The stored service-enabled flag decides whether enable and disable events are
 * logged and whether a change of settings restarts work. lifecycle is not set by the constructor
 * and must be assigned before any call that reaches it.
 */
package com.calravik.retail.android.internal.broadcast;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.EmulatorTestingService;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Target2;
import com.calravik.retail.android.internal.logging.LogExporter;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.helpers.Sink;
import com.calravik.retail.android.internal.model.GeoPointWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.platform.SystemStickyNotificationFactory;
import com.calravik.retail.android.internal.platform.StickyNotificationFactory;
import com.calravik.retail.android.internal.platform.NotificationsManager;
import com.calravik.retail.android.internal.events.EventListener;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class SettingsService implements ReceiverRegistry {
    public final Context context;
    public final EventStore eventLogger;
    public final NotificationListener serviceController;
    public final Settings settings;
    public EventListener lifecycle;
    public final Sink logger;
    public final Target2 logExporter;
    /**
     * Set to 100 in the constructor; used only as the fallback when "max_geofences_monitored"
     * holds no int.
     */
    public final int maxGeofences;
    public final Clock clock;
    public final NotificationHandle backgroundProcessor;
    public final StickyNotificationFactory notifier;
    /**
     * Set to false in the constructor, so sendLog(true) hands None to its handler and shows the
     * "No log file is available." toast.
     */
    public final boolean exportEnabled;

    public NotificationLookup triggerManager;

    public SettingsService(Context context, Clock clock, EventStore eventLogger, NotificationListener serviceController, Sink logger, Settings settings,
                                Target2 logExporter, StickyNotificationFactory notifier, NotificationHandle backgroundProcessor, NotificationLookup triggerManager,
                                NotificationsManager notificationsManager) {

        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(clock);
        Preconditions.requireNonNull(eventLogger);
        Preconditions.requireNonNull(serviceController);
        Preconditions.requireNonNull(logger);
        Preconditions.requireNonNull(settings);
        Preconditions.requireNonNull(logExporter);
        Preconditions.requireNonNull(notifier);
        Preconditions.requireNonNull(backgroundProcessor);
        Preconditions.requireNonNull(triggerManager);
        Preconditions.requireNonNull(notificationsManager);

        this.context = context;

        this.clock = clock;
        this.eventLogger = eventLogger;
        this.serviceController = serviceController;
        this.logger = logger;
        this.settings = settings;
        this.logExporter = logExporter;
        this.maxGeofences = 100;
        this.notifier = notifier;
        this.backgroundProcessor = backgroundProcessor;
        this.exportEnabled = false;
        this.triggerManager = triggerManager;
    }

    @Override
    public Collection<String> getActions() {
        // Every action listed here has a branch in handle; an action missing from this list never
        // reaches that branch.
        return Arrays.asList("com.calravik.settings",
                        "com.calravik.sendlog",
                        "com.calravik.sendlog_detailed",
                        "com.calravik.internal.stop_service",
                        "com.calravik.internal.start_service",
                        "com.calravik.test_location",
                        "com.calravik.internal.foreground_update");
    }

    /**
     * The "enable_service" event and the onDwell call both depend on the stored service-enabled
     * flag being false or absent; an absent value counts as false.
     */
    public void enableService(EntryCallback callback) {
        boolean serviceEnabled = settings.getServiceEnabled().getOrElse(false);
        // Looked up before the enable so the event, the debug log line and the lifecycle calls all
        // carry the same context; clearCurrent at the end pairs with this lookup.
        Option<PlotContext> plotContextOption = triggerManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
        if (!serviceEnabled) {
            Date date = clock.getDate();
            eventLogger.logEventWithTrigger("enable_service", date, new HashMap<String, String>(), plotContextOption);
        }

        PlotLogger.logDebug(context, plotContextOption, "SettingsService", "Enabling Plot plugin.");
        // The service is enabled before any lifecycle callback runs.
        settings.setServiceEnabled(true);
        // onExitWithData runs on every call, but onDwell only when the service was off before. For
        // example, enabling while the flag is already true gives onExitWithData with no event and
        // no onDwell.
        lifecycle.onExitWithData(callback, plotContextOption);
        if(!serviceEnabled) {
            lifecycle.onDwell(callback, plotContextOption);
        }
        triggerManager.clearCurrent(plotContextOption);
    }

    /**
     * Only keys present in the bundle change anything; absent keys leave their settings as they
     * were. existingServiceEnabled is read before any change, so every later check sees the value
     * from before this call.
     */
    public void applySettings(Bundle usecase, EntryCallback callback) {
        Option<Boolean> existingServiceEnabled = settings.getServiceEnabled();
        boolean enable_on_first_run = false;
        // An empty service-enabled value marks the first run. After enabling here, the "start_plot"
        // branch and the final restart are skipped so enabling does not happen twice.
        if (existingServiceEnabled.isEmpty() && usecase.getBoolean("enable_on_first_run", false)) {
            // enableService writes true to the stored flag, but existingServiceEnabled still holds
            // the empty value read above, so later checks treat the service as having had no
            // stored value.
            enableService(callback);
            enable_on_first_run = true;
        }
        if (usecase.containsKey("small_icon")) {
            // The int stored under "small_icon" is passed to setSmallIcon; a non-int value becomes
            // 0.
            int smallIcon = usecase.getInt("small_icon", 0);
            settings.setSmallIcon(smallIcon);
        }
        if (usecase.containsKey("accent_color")) {
            // The int stored under "accent_color" is passed to setAccentColor; a non-int value
            // becomes 0.
            int accentColor = usecase.getInt("accent_color", 0);
            settings.setAccentColor(accentColor);
        }
        if (usecase.containsKey("max_geofences_monitored")) {
            // An int under this key replaces the limit; a value of another type falls back to
            // maxGeofences, which is 100.
            int newRegionLimit = usecase.getInt("max_geofences_monitored", maxGeofences);
            settings.setMaxGeofencesMonitored(newRegionLimit);
        }
        boolean changed = false;
        if (usecase.containsKey("public_token")) {
            Option<String> existingToken = settings.getPublicToken();
            String publicToken = usecase.getString("public_token");
            // A stored token that differs triggers onEvent and clearCurrent at once. A first
            // token, with none stored, only marks changed, so the restart at the end may run. A
            // null string in the bundle counts as different.
            boolean tokenDiffers = existingToken.isEmpty() || !existingToken.get().equals(publicToken);
            if (tokenDiffers) {
                if (!existingToken.isEmpty()) {
                    Option<PlotContext> plotContextOption = triggerManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
                    lifecycle.onEvent(callback, plotContextOption);
                    triggerManager.clearCurrent(plotContextOption);
                } else {
                    changed = true;
                }
                settings.setPublicToken(publicToken);
            }
        }
        if (usecase.containsKey("notification_channel_name")) {
            String notificationChannelName = usecase.getString("notification_channel_name");
            // The literal "*NULL*" clears the stored notificationChannelName by passing null.
            if ("*NULL*".equals(notificationChannelName)) {
                notificationChannelName = null;
            }
            settings.setNotificationChannelName(notificationChannelName);
        }
        if (usecase.containsKey("advertiser_id")) {
            Option<String> existing = settings.getAdvertiserId();
            String adId = usecase.getString("advertiser_id");
            // The advertiser id is written only when it is new or different.
            boolean diff = existing.isEmpty() || !existing.get().equals(adId);
            if (diff) {
                settings.setAdvertiserId(adId);
            }
        }
        if (usecase.containsKey("advertiser_opt_out")) {
            Option<Boolean> existing = settings.getAdvertiserOptOut();
            Boolean optedOut = usecase.getBoolean("advertiser_opt_out", false);
            // An absent stored opt-out always counts as different. The value is passed to
            // setAdvertiserOptOut.
            boolean diff = existing.isEmpty() || !existing.get().equals(optedOut);
            if (diff) {
                settings.setAdvertiserOptOut(optedOut);
            }
        }
        if (usecase.containsKey("property")) {
            Map<String, String> headers = settings.getHeaders();
            // The value must be a string array with a key at index 0 and a value at index 1; a
            // missing or shorter array throws, and handle catches and logs that.
            String[] property = usecase.getStringArray("property");
            String key = property[0];
            String value = property[1];

            PlotLogger.logDebug(context, None.<PlotContext>getInstance(), "SettingsService",
                    "Setting segmentation property: %s:%s", key, value);
            // Only a new key or a changed value leads to saving, clearBeaconNotificationVersion, onExit, setting
            // changed and enabling analytics.
            boolean diff = !headers.containsKey(key) || !value.equals(headers.get(key));
            if (diff) {
                settings.setPreference(key, value);

                settings.clearBeaconNotificationVersion();

                lifecycle.onExit(callback);

                changed = true;

                settings.setNotificationsForceUpdate(true);
            }
        }
        if (usecase.containsKey("force_update")) {
            // The OR keeps changed true when the token or property branch already set it; a
            // force_update of false never clears it.
            changed |= usecase.getBoolean("force_update");
        }
        if (usecase.containsKey("debug_enabled")) {
            boolean debugMode = usecase.getBoolean("debug_enabled");
            settings.setDebugEnabled(debugMode);
            // Read after the settings above, so a "small_icon" in the same bundle already applies
            // to this notification.
            Option<Integer> smallIcon = settings.getSmallIcon();
            // Shown only when debug is turned on and a test location is already stored. Id 10000
            // is shared with the notification from the test_location action, so either one
            // replaces the other.
            if (debugMode && !settings.getTestLocation().isEmpty()) {
                SystemStickyNotificationFactory androidNotifier = (SystemStickyNotificationFactory) notifier;
                Notification notification = androidNotifier.buildNotification(androidNotifier.getAppName(), None.getInstance(), "You are using fake location testing (uses more battery)", smallIcon);
                androidNotifier.notificationManager.notify(10000, notification);
            }
        }
        if (usecase.containsKey("enable_background_location")) {
            boolean locationEnabled = usecase.getBoolean("enable_background_location");
            settings.setBackgroundLocationEnabled(locationEnabled);
        }
        if (usecase.containsKey("emulator_testing")) {
            boolean alwaysMonitorBeacons = usecase.getBoolean("emulator_testing");
            if (alwaysMonitorBeacons) {
                PlotLogger.logWarning(context, "SettingsService", "Emulator testing setting is deprecated and will be removed in future versions");
            }
            settings.setEmulatorTesting(alwaysMonitorBeacons);
            // A "debug_enabled" in the same bundle is applied earlier, so it already counts here.
            Boolean debugEnabled = settings.getDebugEnabled().getOrElse(false);
            // Both conditions are needed: the stored debug-enabled flag and the "emulator_testing"
            // value from this bundle.
            if (debugEnabled && alwaysMonitorBeacons) {
                // Binds the emulator testing service and schedules the periodic check only once.
                ContextTimerTask timerTask = new ContextTimerTask(this);
                // backgroundProcessor must be a BackgroundProcessingManager; its foreground check,
                // service starter, settings and scheduler are reused for the emulator testing
                // service.
                BackgroundProcessingManager manager = (BackgroundProcessingManager) backgroundProcessor;
                if (manager.isForegroundAllowed()) {
                    Intent emulatorIntent = new Intent(null, null, manager.context, EmulatorTestingService.class);
                    manager.startServiceCompat(emulatorIntent);
                    Option<Integer> smallIcon = manager.settings.getSmallIcon();
                    // Each bundle with both flags set binds again with a new
                    // EmulatorServiceConnection; emulatorBound guards only the periodic scheduling
                    // below.
                    manager.context.bindService(emulatorIntent, new EmulatorServiceConnection(manager, smallIcon), Context.BIND_AUTO_CREATE);
                    if (!manager.emulatorBound) {
                        manager.emulatorBound = true;
                        // PeriodicTask reschedules itself on each run, so this single call starts
                        // a loop that keeps running timerTask while the service is enabled.
                        manager.scheduler.onDwell(new PeriodicTask(manager, timerTask), 5000);
                    }
                }
            }
        }
        if (usecase.containsKey("enable_combined_monitoring")) {
            boolean experimentalTriggers = usecase.getBoolean("enable_combined_monitoring");
            settings.setUseAwareness(experimentalTriggers);
        }
        // Skipped after the first-run enable because enableService has already called
        // onExitWithData for this bundle.
        if (usecase.containsKey("start_plot") && !enable_on_first_run) {
            boolean startPlot = usecase.getBoolean("start_plot");
            // The restart runs only when a service-enabled value was already stored before this
            // call.
            if (!existingServiceEnabled.isEmpty() && startPlot) {
                Option<PlotContext> plotContextOption = triggerManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
                lifecycle.onExitWithData(callback, plotContextOption);
                triggerManager.clearCurrent(plotContextOption);
            }
        }
        if (usecase.containsKey("add_main_activity_to_back_stack")) {
            boolean addMainActivity = usecase.getBoolean("add_main_activity_to_back_stack");
            settings.setAddMainActivityToBackStack(addMainActivity);
        }
        if (usecase.containsKey("show_sticky_notification")) {
            String showSticky = usecase.getString("show_sticky_notification");
            PlotLogger.logWarning(context, "SettingsService", "Ongoing notification is deprecated and will be removed in future versions");
            settings.setShowStickyNotification(showSticky);
        }
        if (usecase.containsKey("sticky_notification_text")) {
            String title = usecase.getString("sticky_notification_text");
            settings.setStickyNotificationText(title);
        }
        if (usecase.containsKey("private_mode")) {
            usecase.getBoolean("private_mode");
            settings.setPrivateMode(usecase.getBoolean("private_mode"));
        }
        if (usecase.containsKey("enable_alt_beacon_monitoring")) {
            boolean altBeaconMonitoringEnabled = usecase.getBoolean("enable_alt_beacon_monitoring");
            settings.setAltBeaconMonitoringEnabled(altBeaconMonitoringEnabled);
        }
        if (usecase.containsKey("layout_beacon_monitoring")) {
            String altBeaconLayout = usecase.getString("layout_beacon_monitoring");
            settings.setBeaconMonitoringLayout(altBeaconLayout);
        }

        // A restart needs three things: it is not the first run, something changed, and the
        // service-enabled value stored before this call was true.
        if (!enable_on_first_run && changed && existingServiceEnabled.getOrElse(false)) {
            // This uses onDwell, while start_plot uses onExitWithData. For example, a bundle with
            // only a changed "property" while the stored flag is true runs onExit in the property
            // branch and then onDwell here.
            Option<PlotContext> plotContextOption = triggerManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            lifecycle.onDwell(callback, plotContextOption);
            triggerManager.clearCurrent(plotContextOption);
        }
        if (usecase.containsKey("clear_all_data")) {
            // Handled after the restart check, so with both in one bundle onDwell runs before
            // onEvent.
            Option<PlotContext> plotContextOption = triggerManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            lifecycle.onEvent(callback, plotContextOption);
            triggerManager.clearCurrent(plotContextOption);
        }
        ((PhoneStateReporter) serviceController).reportPhoneState();
    }

    /**
     * Shares a gzip log through an ACTION_SEND intent, or shows a toast when there is no file or
     * no app to send it. A detailed log is built here only when exportEnabled; otherwise the
     * handler gets None. A plain log goes through LogExporter.exportLogs, which receives the same
     * handler.
     */
    public void sendLog(final boolean detailed) {
        ResultHandler<Option<File>> handler = new ResultHandler<Option<File>>() {
            @Override
            public void handle(Option<File> value) {
                if (value.isEmpty()) {
                    Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
                }
                else {
                    File output = value.get();
                    try {
                        String appId = PackageIntents.qualifiedName(context, "plot.debuglogprovider");
                        Intent i = new Intent(Intent.ACTION_SEND);
                        if (detailed) {
                            i.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DetailedLog.log.gz");
                            i.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the detailed log from your Android device.");
                        }
                        else {
                            i.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DebugLog.log.gz");
                            i.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the debug log from your Android device.\n\nKind Regards,\nPlot Projects");
                        }
                        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + appId + "/gzip/" + output.getName()));
                        // context need not be an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to
                        // start the chooser target from it.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setType("application/x-gzip");
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Found no application to send file with.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        if (detailed && exportEnabled) {
            LogExporter exporter = (LogExporter) logExporter;
            String cacheDir = String.valueOf(exporter.context.getCacheDir());
            String separator = File.separator;
            String outputPath = cacheDir + separator + "plot.log.gz";
            // Any earlier plot.log.gz is removed before writing. The result of delete is ignored,
            // so a missing file is fine.
            new File(outputPath).delete();
            ArrayList<File> logFiles = new ArrayList<>();
            logFiles.add(new File(exporter.context.getCacheDir() + separator + "plot.log"));
            Option<File> result;
            try {
                // Only cache/plot.log goes into the archive, with an empty list as the first
                // argument. An IOException is logged and turns the result into None, so the
                // handler shows the no-file toast.
                exporter.writeGzip(Collections.<String>emptyList(), logFiles, outputPath);
                result = new Some<>(new File(outputPath));
            } catch (IOException e) {
                PlotLogger.logError(exporter.context, "PublicLogExporter", "Failed to mail log.", e);
                result = None.getInstance();
            }
            // The handler runs synchronously here, on the caller's thread.
            handler.handle(result);
        }
        else if (detailed) {
            handler.handle(None.<File>getInstance());
        }
        else {
            ((LogExporter) logExporter).exportLogs(handler);
        }
    }

    @Override
    public void handle(Intent intent, EntryCallback callback) {
        // Only the settings and start_service branches catch and log exceptions; errors in the
        // other branches propagate to the caller.
        if ("com.calravik.settings".equals(intent.getAction())) {
            // Settings arrive as a Bundle under the "keys" extra. A missing extra gives null,
            // applySettings then throws, and the catch below logs it.
            Bundle pbundle = intent.getBundleExtra("keys");
            try {
                applySettings(pbundle, callback);
            } catch (Exception e) {
                PlotLogger.logError(context, "SettingsService", "Failed to apply settings.", e);
            }
        }
        else if ("com.calravik.internal.start_service".equals(intent.getAction())) {
            try {
                enableService(callback);
            } catch (Exception e) {
                PlotLogger.logError(context, "SettingsService", "Failed to enable service.", e);
            }
        }
        else if ("com.calravik.internal.stop_service".equals(intent.getAction())) {
            Option<PlotContext> plotContextOption = triggerManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            boolean serviceEnabled = settings.getServiceEnabled().getOrElse(false);
            // The "disable_service" event is logged only when serviceEnabled is true; enableService
            // logs only when it is false.
            if (serviceEnabled) {
                Date date = clock.getDate();
                eventLogger.logEventWithTrigger("disable_service", date, new HashMap<String, String>(), plotContextOption);
            }

            PlotLogger.logDebug(context, plotContextOption, "SettingsService", "Disabling Plot plugin.");
            // Unlike enableService, this always writes false and calls onEnter, even when the
            // service was already disabled.
            settings.setServiceEnabled(false);
            lifecycle.onEnter(callback);
            triggerManager.clearCurrent(plotContextOption);
        }
        else if ("com.calravik.sendlog".equals(intent.getAction())) {
            sendLog(false);
        }
        else if ("com.calravik.sendlog_detailed".equals(intent.getAction())) {
            sendLog(true);
        }
        else if ("com.calravik.test_location".equals(intent.getAction())) {
            // The intent must carry a Location under "location"; this branch has no catch for the
            // exception a missing one causes.
            Location loc = (Location) intent.getParcelableExtra("location");
            Option<PlotContext> plotContextOption = triggerManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            GeoPointWithAccuracy point = new GeoPointWithAccuracy(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());

            PlotLogger.logDebug(context, plotContextOption, "SettingsService", "Registering fake location: %.2f,%.2f", loc.getLatitude(), loc.getLongitude());
            // The fake point is stored in every case. The notification and onDwell follow only when
            // debug is enabled.
            settings.setTestLocation(point);
            Boolean debugEnabled = settings.getDebugEnabled().getOrElse(false);
            if (debugEnabled) {
                Option<Integer> smallIcon = settings.getSmallIcon();
                SystemStickyNotificationFactory androidNotifier = (SystemStickyNotificationFactory) notifier;
                Notification notification = androidNotifier.buildNotification(androidNotifier.getAppName(), None.getInstance(), "You are using fake location testing (uses more battery)", smallIcon);
                // Shares id 10000 with the debug_enabled notification in applySettings, so one
                // replaces the other rather than both being shown.
                androidNotifier.notificationManager.notify(10000, notification);
                lifecycle.onDwell(callback, plotContextOption);
            }
            triggerManager.clearCurrent(plotContextOption);
        }
        else if ("com.calravik.internal.foreground_update".equals(intent.getAction())) {
            Option<PlotContext> plotContextOption = triggerManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, SettingsService.class);
            // Calls onDwell whatever the stored service-enabled flag is.
            lifecycle.onDwell(callback, plotContextOption);
            triggerManager.clearCurrent(plotContextOption);
        }
    }
}
