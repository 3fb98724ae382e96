/*
 * Declares the SDK operations, implemented here by BasicPlotInterface, which broadcasts, and
 * QueuingPlotInterface, which buffers calls until a target is attached. Most methods return
 * nothing and work by side effect. The three list getters, isEnabled and
 * getLocationServicesRequestedDate answer directly, while properties, token and contextual page
 * answer through callbacks.
 */
package com.calravik.retail.android;

import android.location.Location;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;

public interface PlotInterface
{
	void clearAllData();

    void addSegmentationProperty(String key, String value);

    /**
     * Icon and accent colour may each be given as an id option or a resource name;
     * BasicPlotInterface uses the name only when the id is undefined.
     */
    void configure(String publicToken, Option<Integer> smallIcon, Option<Integer> accentColor, String smallIconResourceName, String accentColorResourceName, String notificationChannelName, Integer maxGeofencesMonitored, boolean forceUpdate, boolean startPlot, Boolean emulatorTesting, Option<Boolean> enableCombinedMonitoring, Option<Boolean> enableBackgroundLocation);

	void clearSentNotifications();

	void clearSentGeotriggers();

	void enable();

	void disable();

	void sendTestLocation(Location location);

    void sendRegionTrigger(Collection<Map<String, String>> events, TriggerType triggerType, Map<String, String> extra);

	Option<Long> getLocationServicesRequestedDate();

    Collection<BaseTrigger> getNearestNotifications();

    Collection<SentNotification> getSentNotifications();

    Collection<SentGeotrigger> getSentGeotriggers();

	void getContextualPage(RequestContextualPageCallback callback);

	void getProperties(Plot.PlotCallback<Map<String,String>> callback);

	void getToken(Plot.PlotCallback<String> callback);

	void sendDebugLog();

	void sendAttributionEvent(String actionName, String itemId);

    void setAdvertiserId(String advertiserId, boolean optOut);

    boolean isEnabled();

	void setLocationUpdateInterval(long interval);
}
