/*
 * Implements the plot interface by turning most calls into Intents aimed at PlotBroadcastHandler
 * and handing them to BroadcastHandler.handleBroadcast. Every intent starts from createIntent,
 * which sets the default settings action. Each operation then either replaces that action or
 * attaches a "keys" Bundle of settings. List queries block on a BroadcastResultReceiver until a
 * matching response action arrives, and the contextual page is answered asynchronously through an
 * adapter. Properties and token are read from profile and identity inside a DatabaseTask handed to
 * executor.onExit. Enabled state is cached locally after enable or disable, and otherwise read
 * from the ServiceController behind the settings field.
 */
package com.calravik.retail.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.internal.di.AddonBroadcastRunnable;
import com.calravik.retail.android.internal.di.BroadcastHandler;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Sender;
import com.calravik.retail.android.internal.platform.NotificationsManager;
import com.calravik.retail.android.internal.platform.ResourceResolver;
import com.calravik.retail.android.internal.platform.ServiceController;
import com.calravik.retail.android.internal.broadcast.DatabaseTask;
import com.calravik.retail.android.internal.dispatch.EntryListener;
import com.calravik.retail.android.internal.model.TriggerSet;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.helpers.BroadcastResultReceiver;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PackageNames;
import com.calravik.retail.android.internal.helpers.PlotLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BasicPlotInterface implements PlotInterface
{
	private static final String LOG_TAG = "BasicPlotInterface";
	public final Context context;

	/**
	 * Stays None until enable or disable runs on this instance; isEnabled prefers this cached
	 * value over the stored service state.
	 */
	public Option<Boolean> serviceEnabled = None.getInstance();

	public final Settings profile;
	public final NotificationsManager identity;
	public final EntryListener executor;
	public final Sender settings;
	/**
	 * Fixed at construction; it unlocks sendDebugLog and is written into every configure bundle as
	 * debug_enabled.
	 */
	public final boolean debugEnabled;

	/**
	 * settings and context must be non-null or construction fails. profile, identity and executor
	 * are stored unchecked and are used only by getProperties and getToken.
	 */
	public BasicPlotInterface(Sender settings, Settings profile, NotificationsManager identity, Context context, boolean debugEnabled, EntryListener executor)
	{
		this.profile= profile;
		this.identity = identity;
		this.executor = executor;
		Preconditions.requireNonNull(settings);
		Preconditions.requireNonNull(context);
		this.settings = settings;
		this.context = context;
		this.debugEnabled = debugEnabled;
	}

	/**
	 * Casts the settings Sender to ServiceController and passes the interval through unchanged; a
	 * Sender that is not a ServiceController throws ClassCastException here.
	 */
	@Override
	public void setLocationUpdateInterval(long interval)
	{
		((ServiceController)settings).setLocationServicesRequested(interval);
	}

	@Override
    public void sendDebugLog()
    {
        Context context = this.context;

        // Only debug mode or the package named here reach the log path; every other caller just
        // gets a toast.
        if (debugEnabled || PackageNames.isPackage(context, "com.calravik.retail.android.testapp"))
        {
            PackageManager packageManager = context.getPackageManager();
            boolean providerExported = false;

            // The provider must be declared and exported for the log to be readable
            try
            {
                // getProviderInfo and the exported field are both reached by reflection. A null
                // result, or any failure, leaves providerExported false.
                Object providerInfo = PackageManager.class.getMethod("getProviderInfo", ComponentName.class, int.class)
                        .invoke(packageManager, new ComponentName(context, DebugLogProvider.class), PackageManager.GET_META_DATA);
                if (providerInfo != null)
                    providerExported = providerInfo.getClass().getField("exported").getBoolean(providerInfo);
            }
            catch (InvocationTargetException ex)
            {
                // NameNotFoundException means the provider is not declared, so it is left
                // unlogged; the method still continues with providerExported false.
                if (!(ex.getTargetException() instanceof PackageManager.NameNotFoundException))
                    PlotLogger.logError(context, "DebugSettingsHelper", "Cannot determine whether provider is available", ex);
            }
            catch (Exception ex)
            {
                PlotLogger.logError(context, "DebugSettingsHelper", "Cannot determine whether provider is available", ex);
            }

            // Every failure above also ends here, so the user sees the expected authority in a
            // toast and no log broadcast is sent.
            if (!providerExported)
            {
                String authority = PackageIntents.qualifiedName(context, "plot.debuglogprovider");
                Toast.makeText(context, "Missing provider: "+ authority, Toast.LENGTH_LONG).show();
                return;
            }

            // Setting the action here replaces the default "com.calravik.settings" action from
            // createIntent.
            Intent intent = createIntent();
            intent.setAction("com.calravik.sendlog");
            BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
        }
        else
            Toast.makeText(context, "This feature is only available when debug is enabled.", Toast.LENGTH_LONG).show();
    }

	@Override
	public Collection<BaseTrigger> getNearestNotifications()
    {
		// Blocks the calling thread until the response action arrives; fetchList supplies the
		// empty fallback.
		return fetchList("nearest notifications",
				"com.calravik.internal.list_nearest_notifications",
				"com.calravik.internal.list_nearest_notifications_response");
	}

	@Override
	public Collection<SentNotification> getSentNotifications()
    {
		// Same blocking request/response pairing as the other list getters, using the
		// sent-notifications actions.
		return fetchList("sent notifications",
				"com.calravik.internal.list_sent_notifications",
				"com.calravik.internal.list_sent_notifications_response");
	}

	@Override
	public void enable()
    {
		Context context = this.context;
		// The add-on broadcast is deferred through Plot.executeWhenReady, while the start_service
		// intent below is dispatched straight away.
		Plot.executeWhenReady(new AddonBroadcastRunnable(context, "plot.addon.enable"));

		Intent intent = createIntent();
		intent.setAction("com.calravik.internal.start_service");
		BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
		// Cached so that later isEnabled calls return true, whatever the ServiceController
		// preferences hold.
		serviceEnabled = new Some<>(Boolean.TRUE);
	}

	@Override
	public void disable()
    {
        Context context = this.context;

        Plot.executeWhenReady(new AddonBroadcastRunnable(context, "plot.addon.disable"));

        Intent intent = createIntent();
        intent.setAction("com.calravik.internal.stop_service");
        BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);

        // Cached as false, which overrides any stored enabled state in isEnabled from now on.
        serviceEnabled = new Some<>(Boolean.FALSE);
	}

	@Override
	public Collection<SentGeotrigger> getSentGeotriggers()
    {
		return fetchList("sent geotriggers",
				"com.calravik.internal.list_sent_geotriggers",
				"com.calravik.internal.list_sent_geotriggers_response");
	}

	@Override
	public void clearAllData()
    {
        // No action is set, so this keeps the default settings action and carries clear_all_data
        // inside the keys bundle, the same as configure and setAdvertiserId.
        Intent intent = createIntent();

        Bundle bundle = new Bundle();
        bundle.putBoolean("clear_all_data", true);

        intent.putExtra("keys", bundle);
        BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
    }

	@Override
	public Option<Long> getLocationServicesRequestedDate()
	{
		// Reads the preferences directly. A missing key gives None rather than the 0 default, so
		// Some(0) appears only if 0 was actually stored.
		SharedPreferences preferences = ((ServiceController)settings).getPreferences();

        if (!preferences.contains("PLOT_DATE_LOCATION_SERVICES_REQUESTED"))
		    return None.getInstance();

		return new Some<>(preferences.getLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", 0L));
	}

	@Override
	public void clearSentGeotriggers()
    {
		Intent intent = createIntent();
		intent.setAction("com.calravik.internal.clear_sent_geotriggers");
		BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
	}

	@Override
	public boolean isEnabled()
    {
		// Uses the local cache first, then the controller's stored value, then false. Example:
		// with no local enable or disable and nothing stored, the result is false.
		return serviceEnabled.getOrElse((Boolean) ((ServiceController)settings).getServiceEnabled().getOrElse(false));
	}

	public Intent createIntent ()
    {
		// Targets PlotBroadcastHandler explicitly with the settings action and no data URI;
		// callers overwrite the action when they need a different one.
		Intent intent = new Intent("com.calravik.settings", null, context, PlotBroadcastHandler.class);
		return intent;
	}

	@Override
	public void setAdvertiserId(String advId, boolean optOut)
	{
        // A null id is logged as a warning and dropped, and nothing is broadcast.
        if (advId == null)
        {
            PlotLogger.logWarning(context, "Plot", "Advertising id cannot be null");
            return;
        }

        Intent intent = createIntent();

        Bundle bundle = new Bundle();
        bundle.putString("advertiser_id", advId);
        bundle.putBoolean("advertiser_opt_out", optOut);

        intent.putExtra("keys", bundle);
        BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
	}

	@Override
	public void addSegmentationProperty(String key, String value)
	{
        // Both parts must be non-null. The pair travels as a two-element string array, key first
        // and value second, under property.
        if (key == null || value == null)
        {
            PlotLogger.logWarning(context, "Plot", "Segmentation property and/or value is set to null");
            return;
        }

        Intent intent = createIntent();

        String[] property = {key, value};

        Bundle bundle = new Bundle();
        bundle.putStringArray("property", property);

        intent.putExtra("keys", bundle);
        BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
	}

	/**
	 * Sends the request and blocks in awaitResult for a reply carrying the response action.
	 * Success comes back as an unmodifiable list. Any exception is logged with type and turns into
	 * an empty list; a null result ends up there too, because unmodifiableList rejects null.
	 */
	public <T> Collection<T> fetchList(String type, String request, String response)
    {
		try {
			Intent intent = createIntent();

			intent.setAction(request);

			BroadcastResultReceiver resultReceiver = new BroadcastResultReceiver(context, response, intent);

			List<T> result = (List<T>) resultReceiver.awaitResult();

			return Collections.unmodifiableList(result);
		}
		catch (Exception ex) {
			PlotLogger.logError(context, LOG_TAG, "Failed to retrieve " + type, ex);
		}

		return Collections.emptyList();
	}

	@Override
	public void getContextualPage(RequestContextualPageCallback callback)
	{
		Intent intent = createIntent();
		intent.setAction("com.calravik.internal.get_contextual_page");
		ContextualPageCallbackAdapter adapter = new ContextualPageCallbackAdapter(callback);

		// The reply arrives later on the adapter, which turns a missing, non-string or empty reply
		// into handleContextualPageNotFound.
		new AsynchronousBroadcastCaptureReceiver(context, "com.calravik.internal.get_contextual_page_response", intent, adapter).registerReceiverAndSendIntent();
	}

	@Override
	public void getProperties(final Plot.PlotCallback<Map<String, String>> callback)
	{
		// The callback receives profile.getHeaders() inside a DatabaseTask given to
		// executor.onExit, so it does not run during this call unless the executor runs the task
		// right away.
		executor.onExit(new DatabaseTask() {
			@Override public void execute()
			{
				callback.apply(profile.getHeaders());
			}
		});
	}

	@Override public void sendAttributionEvent(final String actionName, final String itemId)
	{
		Intent intent = createIntent();
		intent.setAction("com.calravik.internal.send_attribution_event");

		intent.putExtra("actionName", actionName);

		// An empty itemId sends no extra map at all; otherwise item_id goes inside a HashMap
		// extra.
		if (!itemId.isEmpty())
		{
			HashMap<String,String> extra = new HashMap<>();
			extra.put("item_id", itemId);
			intent.putExtra("extra", extra);
		}

		BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
	}

	@Override
	public void clearSentNotifications()
	{
		Intent intent = createIntent();
		intent.setAction("com.calravik.internal.clear_sent_notifications");
		BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
	}

	@Override
	public void sendTestLocation(Location location)
	{
		Intent intent = createIntent();
		intent.setAction("com.calravik.test_location");
        intent.putExtra("location", location);
		BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
	}

	@Override
	public void configure(String publicToken,
						  Option<Integer> smallIcon,
						  Option<Integer> accentColor,
						  String smallIconResourceName,
						  String accentColorResourceName,
						  String notificationChannelName,
                          Integer maxGeofencesMonitored,
						  boolean forceUpdate,
						  boolean startPlot,
						  Boolean emulatorTesting,
                          Option<Boolean> enableCombinedMonitoring,
                          Option<Boolean> enableBackgroundLocation)
    {
		// Every value goes into one keys bundle on the default settings action. Null or undefined
		// inputs leave their key out, while force_update, start_plot and debug_enabled are always
		// written.
		Intent intent = createIntent();

        Bundle bundle = new Bundle();

		if (publicToken != null)
			bundle.putString("public_token", publicToken);

        // A defined id wins over a resource name, and the name is resolved only when the id is
        // undefined. Example: smallIcon None with a name set stores the id that findDrawable
        // returns. If neither is given, small_icon is left out.
        if (smallIcon.isDefined())
            bundle.putInt("small_icon", smallIcon.get());
        else if (smallIconResourceName != null)
            bundle.putInt("small_icon", ResourceResolver.findDrawable(context, smallIconResourceName));

        if (accentColor.isDefined())
            bundle.putInt("accent_color", accentColor.get());
        else if (accentColorResourceName != null)
            bundle.putInt("accent_color", ResourceResolver.findColor(context, accentColorResourceName));

        if (maxGeofencesMonitored != null)
            bundle.putInt("max_geofences_monitored", maxGeofencesMonitored);

        bundle.putBoolean("force_update", forceUpdate);
        bundle.putBoolean("start_plot", startPlot);

		if (notificationChannelName != null)
			bundle.putString("notification_channel_name", notificationChannelName);

        if (emulatorTesting != null)
            bundle.putBoolean("emulator_testing", emulatorTesting);

        if (enableBackgroundLocation.isDefined())
            bundle.putBoolean("enable_background_location", enableBackgroundLocation.get());

        if (enableCombinedMonitoring.isDefined())
            bundle.putBoolean("enable_combined_monitoring", enableCombinedMonitoring.get());

		// Written from this instance's flag, whatever the caller passed in.
		bundle.putBoolean("debug_enabled", this.debugEnabled);

		intent.putExtra("keys", bundle);

		BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
	}

	@Override
	public void sendRegionTrigger(Collection<Map<String, String>> regions, TriggerType triggerType, Map<String, String> properties)
	{
		Intent intent = createIntent();
		intent.setAction("com.calravik.internal.external-region-trigger");
		// Regions, trigger type and properties travel together as one TriggerSet extra named
		// request.
		TriggerSet request = new TriggerSet(regions, triggerType, properties, false);
		intent.putExtra("request", request);
		BroadcastHandler.handleBroadcast(LOG_TAG, context, intent);
	}

	@Override
	public void getToken(final Plot.PlotCallback<String> callback)
	{
		executor.onExit(new DatabaseTask() {
			@Override
            public void execute()
			{
				// Like getProperties, this delivers getOrCreateInstallId's result to the callback
				// only when executor runs the onExit task.
				callback.apply(identity.getOrCreateInstallId());
			}
		});
	}
}
