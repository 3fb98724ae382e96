/*
 * Turns region matches into shown notifications and handled geotriggers, enforces per-group
 * cooldowns, and handles the internal broadcasts that come back after filtering, geotrigger
 * handling and taps. handleMatches drops matches still in cooldown. It then either handles each
 * remaining match at once or batches it into an intent for an app-provided filter or geotrigger
 * receiver, marking the batch as offered. handle receives those answers on the actions listed by
 * getActions, runs handleNotification or handleGeotrigger for the chosen items and clears their
 * offered mark. Handling a match logs analytics, records segmentations, stamps the last-match time
 * and restarts each cooldown group, which isInCooldown later reads. filterDwelling separately
 * keeps the stored dwelling rows in step with the current matches.
 */
package com.calravik.retail.android.internal.geofence;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PowerManager;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.broadcast.EventStore;
import com.calravik.retail.android.internal.broadcast.NotificationLookup;
import com.calravik.retail.android.internal.broadcast.NotificationStatusRecorder;
import com.calravik.retail.android.internal.broadcast.ServiceMarker;
import com.calravik.retail.android.internal.broadcast.SyncMarker;
import com.calravik.retail.android.internal.api.Callback2;
import com.calravik.retail.android.internal.api.Clock;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Listener;
import com.calravik.retail.android.internal.api.Mapper;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.api.Sink;
import com.calravik.retail.android.internal.api.Source;
import com.calravik.retail.android.internal.api.Stream;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.NotificationOpenedStore;
import com.calravik.retail.android.internal.database.NotificationStateDao;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.SegmentationHistoryStore;
import com.calravik.retail.android.internal.database.SentNotificationStore;
import com.calravik.retail.android.internal.dispatch.BroadcastDispatcher;
import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.helpers.CollectionUtils;
import com.calravik.retail.android.internal.helpers.Flagged;
import com.calravik.retail.android.internal.helpers.OpenUriAction;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.Tagged;
import com.calravik.retail.android.internal.helpers.BroadcastLockFactory;
import com.calravik.retail.android.internal.launcher.LauncherContext;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.TimedValue;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.model.NotificationBlockReason;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.monitor.LocationRequester;
import com.calravik.retail.android.internal.platform.IdGenerator;
import com.calravik.retail.android.internal.platform.LaunchTarget;
import com.calravik.retail.android.internal.platform.NotificationPresenter;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.platform.ApplinkDao;
import com.calravik.retail.android.internal.platform.SystemApplinkDao;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Registered as a receiver for the four internal actions, which arrive through handle; every
 * collaborator is injected except the geotrigger factory.
 */
public final class CommonMatchingService2 implements ServiceMarker, ReceiverRegistry {
    /**
     * Log tag, also passed to the broadcast dispatcher.
     */
    private static final String TAG = "CommonMatchingService";
    /**
     * Cast to NotificationStore wherever it is used: loads Notification2 records by internal id
     * and sets or clears their offered flag.
     */
    public final Filter notificationStore;
    public final Clock clock;
    public final Settings config;
    /**
     * Cast to PendingIntents; its context is what receiver classes are resolved against.
     */
    public final Stream appConfig;
    /**
     * Used only as a NotificationStatusRecorder, which stores per-notification block reasons and
     * completes debug match runs.
     */
    public final SyncMarker filter;
    /**
     * Tracks the current PlotContext: it is set before work is handed to another receiver or a
     * location request and cleared when that work finishes; it also finds a context from an intent
     * or a trigger type.
     */
    public final NotificationLookup lockManager;

    /**
     * Cast to NotificationStateDao: holds the has-to-leave entries and the notification_dwelling
     * table that filterDwelling reconciles.
     */
    public final Source dwellingStore;
    public final Sink viewedStore;
    public final Listener sentStore;
    /**
     * Cast to CooldownStore: the last-match time per cooldown group name, written by the handle
     * methods and read by isInCooldown.
     */
    public final Callback2 cooldownStore;

    public final LaunchTarget landingPageLauncher;
    public final ApplinkDao uriOpener;
    /**
     * Cast to BroadcastLockFactory, whose id counter and PowerManager back the wake lock created
     * for the open-notification broadcast.
     */
    public final com.calravik.retail.android.internal.helpers.Sink wakeLockManager;

    public final EventStore analytics;
    public final Mapper notificationPresenter;
    public final Tagged notificationFactory;
    public final Flagged geotriggerFactory;
    public final IdGenerator idGenerator;
    public final Context context;
    /**
     * Receives the segmentation ids of each handled match together with the time of the match.
     */
    public final SegmentationHistoryStore lastTriggerStore;

    /**
     * Not final; asked for a location when a notification is opened, so that the visit can be
     * recorded.
     */
    public LocationRequester scheduler;

    public CommonMatchingService2(IdGenerator idGenerator, Filter notificationStore, Source dwellingStore, Sink viewedStore,
                                  Listener sentStore, LaunchTarget landingPageLauncher, ApplinkDao uriOpener,
                                  Mapper notificationPresenter, Clock clock, Settings config, EventStore analytics,
                                  Stream appConfig, Callback2 cooldownStore, Tagged notificationFactory,
                                  com.calravik.retail.android.internal.helpers.Sink wakeLockManager, Context context, SegmentationHistoryStore lastTriggerStore, SyncMarker filter, NotificationLookup lockManager, LocationRequester scheduler) {
        // The geotrigger factory is not a constructor argument; it is always the shared
        // Geotrigger.FACTORY.
        this.geotriggerFactory = Geotrigger.FACTORY;
        this.notificationStore = notificationStore;
        this.dwellingStore = dwellingStore;

        this.viewedStore = viewedStore;
        this.sentStore = sentStore;
        this.landingPageLauncher = landingPageLauncher;
        this.uriOpener = uriOpener;
        this.analytics = analytics;
        this.idGenerator = idGenerator;

        this.clock = clock;
        this.context = context;
        this.notificationPresenter = notificationPresenter;
        this.config = config;
        this.appConfig = appConfig;
        this.cooldownStore = cooldownStore;
        this.notificationFactory = notificationFactory;
        this.wakeLockManager = wakeLockManager;
        this.lastTriggerStore = lastTriggerStore;
        this.filter = filter;
        this.lockManager = lockManager;
        this.scheduler = scheduler;
    }

    /**
     * Processes one match run. Matches blocked by cooldown are only logged; the rest each get a
     * fresh random UUID as unique id and are split into geotriggers and notifications. An item is
     * handled at once when no app receiver exists for its action. Otherwise it goes into a batch,
     * and each non-empty batch is sent as one intent under the caller's lock. An empty matches
     * list dispatches nothing.
     */
    public final void handleMatches(final List<Notification2> matches, EntryCallback lock, Option<PlotContext> context) {
        // Empty when the app declares no receiver for plot.FilterNotifications under this context;
        // in that case every notification is shown directly.
        Option filterService = PendingIntents.findReceiverClass("plot.FilterNotifications", context, ((PendingIntents) appConfig).context);
        Option geofenceIntentService = PendingIntents.findReceiverClass("plot.HandleGeotriggers", context, ((PendingIntents) appConfig).context);

        ArrayList<FilterableNotification> notificationsToBeQueued = new ArrayList<FilterableNotification>();
        ArrayList<Geotrigger> geotriggersToBeQueued = new ArrayList<Geotrigger>();

        // An unset small icon or accent color is passed on as 0.
        int smallIcon = config.getSmallIcon().getOrElse(0);
        int accentColor = config.getAccentColor().getOrElse(0);

        for (Notification2 notification : matches) {
            if (isInCooldown(notification)) {
                String type = notification.geotrigger ? "geotrigger" : "notification";

                if (PlotLogger.enabled) {
                    String msg = "Not sending %s %s, because of cooldown period.";
                    PlotLogger.logDebug(this.context, context, TAG, msg, type, notification.getUniqueId());
                }
            } else {
                String uniqueId = UUID.randomUUID().toString();

                if (notification.geotrigger) {
                    final Geotrigger geotriggerToBeQueued = ((Geotrigger.Factory) geotriggerFactory).create(notification, uniqueId);
                    if (PlotLogger.enabled) {
                        PlotLogger.logDebug(this.context, context, TAG, "Geotrigger sent %s: %s - %s",
                                geotriggerToBeQueued.getId(), geotriggerToBeQueued.getName(), geotriggerToBeQueued.getData()
                        );
                    }

                    // One timestamp is shared by the geotrigger_sent event and the sent-store row.
                    final Date dateSent = this.clock.getDate();
                    Map<String, String> properties = new HashMap<String, String>(2);
                    properties.put("geotrigger_id", geotriggerToBeQueued.getId());
                    properties.put("match_id", geotriggerToBeQueued.getMatchId());
                    analytics.mergeProperties(properties, geotriggerToBeQueued.getMatchPayload());
                    analytics.logEventWithTrigger("geotrigger_sent", dateSent, properties, context);

                    ((SentNotificationStore) this.sentStore).insertGeotrigger(geotriggerToBeQueued, dateSent.getTime());

                    // The sent event and row are written before this choice, so both paths have
                    // them. With no geotrigger receiver the trigger is marked handled right away;
                    // otherwise it waits for markGeotriggersHandled.
                    if (geofenceIntentService.isEmpty()) {
                        handleGeotrigger(geotriggerToBeQueued, notification.cooldownGroups, notification.segmentationIds, context);
                    } else {
                        geotriggersToBeQueued.add(geotriggerToBeQueued);
                    }
                } else {
                    // The icon and accent color computed before the loop are reused for every
                    // notification; the default activity is null when none is configured.
                    final FilterableNotification notificationToBeQueued = ((FilterableNotification.Factory) notificationFactory).create(notification, uniqueId, smallIcon, accentColor, config.getDefaultActivity().getOrElse(null));

                    // Landing page and app link notifications bypass the filter service
                    boolean doFilter = !(
                            filterService.isEmpty() ||
                                    notification.landingPageNotification || notification.appLinkNotification
                    );
                    // Example: a landing page match still gets doFilter false when a filter
                    // receiver exists, so it is shown here with the caller's lock.
                    if (!doFilter) {
                        handleNotification(
                                notificationToBeQueued,
                                notification.cooldownGroups,
                                notification.segmentationIds,
                                notification.landingPageNotification,
                                notification.appLinkNotification,
                                lock,
                                context
                        );
                    } else {
                        notificationsToBeQueued.add(notificationToBeQueued);
                    }
                }
            }
        }

        // Every queued id is marked offered before dispatch, and showNotifications later clears
        // the mark for selected ones. For example, offering {3, 5, 8} and selecting {5} leaves 3
        // and 8 still marked.
        if (!notificationsToBeQueued.isEmpty()) {
            // Made current here and cleared in handle once the filter's answer arrives.
            lockManager.setCurrent(context);

            Class serviceClass = (Class) filterService.get();

            notificationsToBeQueued.size();

            Intent filterServiceIntent = new Intent(this.context, serviceClass);
            Set<Integer> ids = new HashSet<Integer>();
            for (FilterableNotification notification : notificationsToBeQueued) {
                ids.add(notification.getInternalId());
            }
            ((NotificationStore) notificationStore).markOffered(ids, true);
            filterServiceIntent.putParcelableArrayListExtra("notifications", notificationsToBeQueued);
            // The caller's lock retry count travels under lockIndex.
            filterServiceIntent.putExtra("lockIndex", lock.getRetryCount());
            filterServiceIntent.setAction(PackageIntents.qualifiedName(this.context, "plot.FilterNotifications"));
            NotificationLookup.addContextIdExtra(filterServiceIntent, context);

            BroadcastDispatcher.dispatch(TAG, lock, filterServiceIntent, new Some<>(serviceClass), this.context);
        } else {
            // Reached only when nothing went to the filter; one run is completed per distinct
            // region type among all the matches, cooldown-blocked ones included.
            Boolean debugEnabled = config.getDebugEnabled().getOrElse(false);
            if (debugEnabled) {
                Set<RegionType> typesSet = new HashSet<RegionType>();

                for (Notification2 notification : matches) {
                    RegionType type = notification.getType();
                    typesSet.add(type);
                }

                for (RegionType type : typesSet) {
                    ((NotificationStatusRecorder) filter).completeMatchRun(type);
                }
            }
        }

        // Mirrors the notification batch, but the geotriggers go to the HandleGeotriggers receiver
        // and no filter step applies.
        if (!geotriggersToBeQueued.isEmpty()) {
            lockManager.setCurrent(context);

            Class serviceClass = (Class) geofenceIntentService.get();

            geotriggersToBeQueued.size();

            Intent geofenceServiceIntent = new Intent(this.context, serviceClass);
            Set<Integer> ids = new HashSet<Integer>();
            for (Geotrigger geotrigger : geotriggersToBeQueued) {
                ids.add(geotrigger.getInternalId());
            }
            ((NotificationStore) notificationStore).markOffered(ids, true);
            geofenceServiceIntent.putParcelableArrayListExtra("geotriggers", geotriggersToBeQueued);
            geofenceServiceIntent.putExtra("lockIndex", lock.getRetryCount());
            NotificationLookup.addContextIdExtra(geofenceServiceIntent, context);

            geofenceServiceIntent.setAction(PackageIntents.qualifiedName(this.context, "plot.HandleGeotriggers"));
            // The receiver class is resolved again here instead of reusing serviceClass.
            BroadcastDispatcher.dispatch(TAG, lock, geofenceServiceIntent,
                    PendingIntents.findReceiverClass("plot.HandleGeotriggers", context, ((PendingIntents) appConfig).context),
                    this.context);
        }
    }

    /**
     * Returns true at the first cooldown group whose last match plus cooldownSeconds lies after
     * the clock's now. Groups with no stored timestamp never block, and an empty group list
     * returns false. Example: a last match at 1,000,000 ms with 3600 s gives a timeout of
     * 4,600,000 ms, so a now of 2,000,000 ms blocks. When the recorder handles the notification,
     * the block reason with the timeout date is stored first.
     */
    public final boolean isInCooldown(Notification2 notification) {
        for (Cooldown cooldown : notification.cooldownGroups) {
            Option<Long> lastMatch = ((CooldownStore) cooldownStore).getLastMatchTimestamp(cooldown.groupName);

            if (!lastMatch.isEmpty()) {
                Calendar cooldownTimeout = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long timeMillis = lastMatch.get();
                cooldownTimeout.setTimeInMillis(timeMillis);
                cooldownTimeout.add(Calendar.SECOND, cooldown.cooldownSeconds);

                Calendar now = clock.getCalendar();
                now.getTime();
                cooldownTimeout.getTime();

                // Strictly after: a now equal to the timeout no longer blocks.
                if (cooldownTimeout.after(now)) {
                    Date date = cooldownTimeout.getTime();

                    NotificationStatusRecorder recorder = (NotificationStatusRecorder) filter;
                    if (recorder.shouldHandle(notification)) {
                        String uniqueId = notification.getUniqueId();
                        NotificationBlockReason reason = NotificationBlockReason.IN_COOLDOWN_PERIOD;
                        recorder.updateNotificationReason(uniqueId, String.format(reason.message, reason.dateFormat.format(date)));
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows one notification and records its effects in a fixed order: analytics event,
     * has-to-leave entry, presentation, segmentation history, last-match timestamp, sent-store
     * row, cooldown start, then the plot.SentNotification broadcast. The row must be inserted
     * before getSentNotification reads it back by match id. The lock is passed on to that
     * broadcast and is null when called from handle.
     */
    public final void handleNotification(final FilterableNotification notification,
                                         final List<Cooldown> cooldowns,
                                         final List<String> segmentationIds,
                                         final boolean landingPageNotification,
                                         final boolean appLinkNotification,
                                         final EntryCallback lock,
                                         final Option<PlotContext> context) {
        final Date dateSent = clock.getDate();

        Map<String, String> properties = new HashMap<String, String>(2);
        properties.put("notification_id", notification.getId());
        properties.put("match_id", notification.getMatchId());
        analytics.mergeProperties(properties, notification.getMatchPayload());
        analytics.logEventWithTrigger("notification_sent", dateSent, properties, context);
        // Any trigger other than exit, null included, adds a has-to-leave entry keyed by
        // notification id and region type.
        if (!"exit".equals(notification.getTrigger())) {
            ((NotificationStateDao) dwellingStore).addHasToLeave(notification.getId(), toRegionType(notification));
        }

        if (PlotLogger.enabled) {
            String logMessage = "Showing notification %s: %s with action %s";
            PlotLogger.logDebug(
                    this.context,
                    context,
                    TAG,
                    logMessage,
                    notification.getId(),
                    notification.getMessage(),
                    notification.getData()
            );
        }

        Option<String> notificationChannelName = config.getNotificationChannelName();
        ((NotificationPresenter) notificationPresenter).show(notification, landingPageNotification, appLinkNotification, notificationChannelName);

        // A null segmentation or cooldown list is skipped; an empty one does nothing.
        if (segmentationIds != null) {
            lastTriggerStore.recordSegmentations(segmentationIds, dateSent.getTime());
        }

        // The timestamp taken at the start is reused for every record, so the event, history, sent
        // row and cooldowns all agree.
        long currentTime = dateSent.getTime();

        config.setLastMatchTimestamp(currentTime);
        ((SentNotificationStore) sentStore).insertNotification(notification, currentTime);
        /* start the cooldown period of each cooldown group */
        if (cooldowns != null) {
            // Each group restarts from currentTime, so a 600 s group blocks its members until
            // currentTime plus 600,000 ms.
            for (Cooldown cooldown : cooldowns) {
                ((CooldownStore) cooldownStore).putLastMatchTimestamp(cooldown.groupName, currentTime);
            }
        }
        // Read back after the insert above; an empty result skips the broadcast.
        Option<com.calravik.retail.android.SentNotification> sentNotification = ((SentNotificationStore) sentStore).getSentNotification(notification.getMatchId());
        if (!sentNotification.isEmpty()) {
            openSentNotification(sentNotification.get(), false, context, lock);
        }
    }

    /**
     * Marks a geotrigger handled. It logs geotrigger_handled, adds the has-to-leave entry for
     * non-exit triggers, records segmentations, stamps the last-match time, sets the opened date
     * on the geotrigger_sent row and restarts the cooldown groups. Nothing is presented and no
     * broadcast is sent.
     */
    public final void handleGeotrigger(final Geotrigger geotrigger,
                                       final List<Cooldown> cooldowns,
                                       final List<String> segmentationIds,
                                       final Option<PlotContext> context) {
        final Date dateSent = clock.getDate();

        if (PlotLogger.enabled) {
            PlotLogger.logDebug(
                    this.context,
                    context,
                    TAG,
                    "Geotrigger handled %s: %s - %s",
                    geotrigger.getId(),
                    geotrigger.getName(),
                    geotrigger.getData()
            );
        }

        Map<String, String> properties = new HashMap<String, String>(2);
        properties.put("geotrigger_id", geotrigger.getId());
        properties.put("match_id", geotrigger.getMatchId());
        analytics.mergeProperties(properties, geotrigger.getMatchPayload());
        analytics.logEventWithTrigger("geotrigger_handled", dateSent, properties, context);

        if (!"exit".equals(geotrigger.getTrigger())) {
            ((NotificationStateDao) dwellingStore).addHasToLeave(geotrigger.getId(), toRegionType(geotrigger));
        }

        if (segmentationIds != null) {
            lastTriggerStore.recordSegmentations(segmentationIds, dateSent.getTime());
        }

        // The clock is read a second time here, so this timestamp can be later than the dateSent
        // used for the event and the segmentations.
        long currentTime = clock.getDate().getTime();

        config.setLastMatchTimestamp(currentTime);
        ((SentNotificationStore) sentStore).updateDateOpened("geotrigger_sent", geotrigger.getMatchId(), currentTime);
        if (cooldowns != null) {
            for (Cooldown cooldown : cooldowns) {
                ((CooldownStore) cooldownStore).putLastMatchTimestamp(cooldown.groupName, currentTime);
            }
        }
    }

    /**
     * Anything other than beacon or geofence, null included, maps to EXTERNAL.
     */
    public final RegionType toRegionType(BaseTrigger trigger) {
        if ("beacon".equals(trigger.getRegionType())) {
            return RegionType.BEACON;
        } else if ("geofence".equals(trigger.getRegionType())) {
            return RegionType.GEOFENCE;
        } else {
            return RegionType.EXTERNAL;
        }
    }

    /**
     * Handles a tap; a null notification does nothing. Unless the store reports the notification
     * opened recently, the open is recorded: opened mark, notification_viewed event, opened date
     * and a plot.OpenedNotification broadcast without a lock, plus a location request whose result
     * records a visit. The tap then always opens a target: a landing page, an app link, the app's
     * open receivers, the default URI action, or the supplied PendingIntent.
     */
    public final void onNotificationClicked(FilterableNotification notification, PendingIntent pendingIntent,
                                            boolean landingPageNotification, boolean appLinkNotification) {
        if (notification == null) {
            return;
        } else {
            notification.getId();
        }

        Date dateOpened = clock.getDate();
        if (!((NotificationOpenedStore) viewedStore).isOpenedRecently(notification.getId(), dateOpened)) {
            ((NotificationOpenedStore) viewedStore).markOpened(notification.getId(), dateOpened);

            Map<String, String> properties = new HashMap<String, String>(2);
            properties.put("notification_id", notification.getId());
            properties.put("match_id", notification.getMatchId());
            analytics.mergeProperties(properties, notification.getMatchPayload());
            // The foreground context is made current for the location request. logSessionEvent
            // clears it when the location result arrives, and it is also cleared after the opened
            // broadcast below.
            Option<PlotContext> context = lockManager.findByTrigger(TriggerType2.TRIGGER_FOREGROUND, CommonMatchingService2.class);
            lockManager.setCurrent(context);
            scheduler.onLocationResult2(loc -> { logSessionEvent(context, loc);
            }, context);

            analytics.logEventWithTrigger("notification_viewed", dateOpened, properties, context);

            ((SentNotificationStore) sentStore).updateDateOpened("notification_sent", notification.getMatchId(), dateOpened.getTime());
            Option<com.calravik.retail.android.SentNotification> sentNotification = ((SentNotificationStore) sentStore).getSentNotification(notification.getMatchId());
            if (!sentNotification.isEmpty()) {
                openSentNotification(sentNotification.get(), true, context, null);
            }
            lockManager.clearCurrent(context);
        }

        if (landingPageNotification) {
            // The notification data is parsed as the URI handed to LandingPageActivity.
            Uri uri = Uri.parse(notification.getData());
            LauncherContext launcher = (LauncherContext) landingPageLauncher;
            Intent landingPageIntent = new Intent(null, uri, launcher.context, LandingPageActivity.class);
            launcher.launcher.launchActivity(landingPageIntent);
        } else if (appLinkNotification) {
            ((SystemApplinkDao) uriOpener).openApplink(notification.getData());
        } else {
            if (pendingIntent == null) {
                // Here context is the Android Context field; the PlotContext option above is
                // scoped to the opened branch.
                int openReceivers = PackageIntents.countOpenReceivers(context);
                if (openReceivers > 0) {
                    String action = PackageIntents.qualifiedName(context, "plot.OpenNotification");
                    Intent intent = new Intent(action);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("notification", notification);

                    BroadcastLockFactory wakeLocks = (BroadcastLockFactory) wakeLockManager;
                    int lockId;
                    // The counter is advanced under the factory's monitor, so concurrent callers
                    // get distinct ids.
                    synchronized (wakeLocks) {
                        lockId = wakeLocks.nextId;
                        wakeLocks.nextId = lockId + 1;
                    }
                    // Example: id 7 gives a partial wake lock tagged Plot-7 with a 100 ms timeout,
                    // created before the broadcast is sent.
                    final int timeoutMs = 100;
                    String logTag = "Plot-" + lockId;
                    int flags = PowerManager.PARTIAL_WAKE_LOCK;
                    wakeLocks.new BroadcastLock(wakeLocks.powerManager.newWakeLock(flags, logTag), timeoutMs, lockId);

                    context.sendBroadcast(intent);
                } else {
                    OpenUriAction.openUri(context, notification, config);
                }
            } else {
                // A failure from send is logged and not rethrown, so a cancelled PendingIntent
                // does not abort tap handling.
                try {
                    pendingIntent.send();
                } catch (Exception e) {
                    PlotLogger.logError(context, TAG, "Failed to send PendingIntent.", e);
                }
            }
        }
    }

    /**
     * Location callback for an opened notification: records a visit with the current date and the
     * location option, then clears the context that onNotificationClicked made current.
     */
    private void logSessionEvent(Option<PlotContext> context, Option location) {
        Date date = clock.getDate();
        analytics.recordVisit(date, location, context);

        lockManager.clearCurrent(context);
    }

    /**
     * The action depends on whether the notification was opened, and the receiver is resolved
     * under that action. lock may be null.
     */
    public final void openSentNotification(SentNotification notification, boolean notificationOpened, Option<PlotContext> context, EntryCallback lock) {
        String action = notificationOpened ? PackageIntents.qualifiedName(this.context, "plot.OpenedNotification") :
                PackageIntents.qualifiedName(this.context, "plot.SentNotification");
        Intent sentNotificationIntent = new Intent(action);
        // setPackage keeps the broadcast inside the app's own package.
        sentNotificationIntent.setPackage(this.context.getPackageName());
        sentNotificationIntent.putExtra("notification", notification);

        Option service = PendingIntents.findReceiverClass(notificationOpened ? "plot.OpenedNotification" : "plot.SentNotification", context, ((PendingIntents) appConfig).context);
        BroadcastDispatcher.dispatch(TAG, lock, sentNotificationIntent, service, this.context);
    }

    @Override
    public final Collection<String> getActions() {
        return Arrays.asList(
                "com.calravik.internal.showNotifications",
                "com.calravik.internal.markGeotriggersHandled",
                "com.calravik.internal.clicked",
                "com.calravik.internal.openUriReceiver"
        );
    }

    @Override
    public final void handle(Intent intent, EntryCallback lock) {
        String action = intent.getAction();

        if ("com.calravik.internal.showNotifications".equals(action)) {
            List<FilterableNotification> notificationsSelected =
                    intent.getParcelableArrayListExtra("notificationsSelected");
            ArrayList<FilterableNotification> notificationsAll =
                    intent.getParcelableArrayListExtra("notificationsAll");

            // Recovers the context that handleMatches made current, so it can be cleared below.
            Option<PlotContext> context = lockManager.findByIntent(intent);

            Map<Integer, FilterableNotification> notificationMap;
            // With nothing selected an immutable empty map is used; the loop below then has
            // nothing to put.
            if (notificationsSelected.isEmpty()) {
                notificationMap = Collections.emptyMap();
            } else {
                notificationMap = new HashMap<Integer, FilterableNotification>(
                        notificationsSelected.size()
                );
            }
            for (FilterableNotification notification : notificationsSelected) {
                if (notification.flagged) {
                    // Stops at the first flagged entry, which leaves it and every later selection
                    // out; for example, selections [A, B flagged, C] show only A.
                    break;
                }
                notificationMap.put(notification.getInternalId(), notification);
            }

            // Cooldown is checked again on the loaded records before anything is shown.
            Collection<Notification2> notifications = ((NotificationStore) notificationStore).loadNotifications(notificationMap.keySet());

            for (Notification2 notification : notifications) {
                if (isInCooldown(notification)) {
                    if (PlotLogger.enabled) {
                        String msg = "Not showing notification %s, because of cooldown period.";
                        PlotLogger.logDebug(this.context, context, TAG, msg, notification.getUniqueId());
                    }
                } else {
                    // The map is keyed by internal id and looked up with the loaded record's
                    // version field.
                    FilterableNotification filterableNotification = notificationMap.get(notification.version);
                    // Selected notifications are always shown as plain ones, never as landing page
                    // or app link notifications, and without a lock.
                    handleNotification(filterableNotification, notification.cooldownGroups, notification.segmentationIds, false, false, null, context);
                }
            }

            // Record the notifications that the filter service rejected
            NotificationStatusRecorder recorder = (NotificationStatusRecorder) filter;
            // Only offered notifications missing from the loaded set get the rejected reason.
            // Those skipped here for cooldown keep the cooldown reason, and those cut off by a
            // flagged entry count as rejected.
            if (recorder.enabled) {
                ArrayList<Integer> allIds = new ArrayList<Integer>();
                for (FilterableNotification notification : notificationsAll) {
                    allIds.add(notification.getInternalId());
                }
                // All offered ids are loaded through the recorder's own settings store.
                for (Notification2 notification : ((NotificationStore) recorder.settings).loadNotifications(allIds)) {
                    if (!notifications.contains(notification)) {
                        recorder.updateNotificationReason(notification.getUniqueId(), NotificationBlockReason.REJECTED_NOTIFICATION_FILTER.message);
                    }
                }
            }

            // Example: offering {1, 2, 3} and selecting {2, 3}, with 3 flagged, clears the offered
            // mark only on 2; an empty selection clears none.
            if (!notificationsSelected.isEmpty()) {
                Set<Integer> notificationsToUnoffer = new HashSet<Integer>(notificationsAll.size());

                for (FilterableNotification notification : notificationsAll) {
                    boolean wasSelected = notificationsSelected.contains(notification);
                    if (wasSelected) {
                        if (!notification.flagged) {
                            notificationsToUnoffer.add(notification.getInternalId());
                        }
                    }
                }
                ((NotificationStore) notificationStore).markOffered(notificationsToUnoffer, false);
            }
            // Clears the context set in handleMatches before the filter dispatch.
            lockManager.clearCurrent(context);

            // In debug mode each match run is completed either in handleMatches, when nothing was
            // queued for filtering, or here, once the filter result arrives.
            Boolean debugEnabled = config.getDebugEnabled().getOrElse(false);
            if (debugEnabled) {

                Set<RegionType> typesSet = new HashSet<RegionType>();

                for (FilterableNotification notification : notificationsAll) {
                    RegionType type;
                    // A region type string outside geofence, beacon and external completes no run.
                    switch (notification.getRegionType()) {
                        case "geofence":
                            type = RegionType.GEOFENCE;
                            break;
                        case "beacon":
                            type = RegionType.BEACON;
                            break;
                        case "external":
                            type = RegionType.EXTERNAL;
                            break;
                        default:
                            type = null;
                            break;
                    }
                    if (type != null) {
                        typesSet.add(type);
                    }
                }

                for (RegionType type : typesSet) {
                    ((NotificationStatusRecorder) filter).completeMatchRun(type);
                }
            }
        } else if ("com.calravik.internal.markGeotriggersHandled".equals(action)) {
            List<Geotrigger> geotriggersHandled =
                    intent.getParcelableArrayListExtra("geotriggersHandled");
            List<Geotrigger> geotriggersAll =
                    intent.getParcelableArrayListExtra("geotriggersAll");


            Option<PlotContext> context = lockManager.findByIntent(intent);

            // Unlike showNotifications, every handled geotrigger is mapped, flagged or not, and no
            // cooldown check is made.
            Map<Integer, Geotrigger> geotriggerMap = new HashMap<Integer, Geotrigger>(geotriggersHandled.size());
            for (Geotrigger geotrigger : geotriggersHandled) {
                geotriggerMap.put(geotrigger.getInternalId(), geotrigger);
            }
            Collection<Notification2> notifications = ((NotificationStore) notificationStore).loadNotifications(geotriggerMap.keySet());
            for (Notification2 notification : notifications) {
                // Keyed by internal id and read with the record's version, as in the notification
                // branch.
                Geotrigger geotrigger = geotriggerMap.get(notification.version);
                handleGeotrigger(geotrigger, notification.cooldownGroups, notification.segmentationIds, context);
            }

            // Offered marks are cleared only for handled, unflagged geotriggers.
            if (!geotriggersHandled.isEmpty()) {
                Set<Integer> geotriggersToUnoffer = new HashSet<Integer>(geotriggersAll.size());
                for (Geotrigger geotrigger : geotriggersAll) {
                    boolean wasSelected = geotriggersHandled.contains(geotrigger);
                    if (wasSelected && !geotrigger.flagged) {
                        geotriggersToUnoffer.add(geotrigger.getInternalId());
                    }
                }
                ((NotificationStore) notificationStore).markOffered(geotriggersToUnoffer, false);
            }
            // Clears the context made current before the geotrigger dispatch.
            lockManager.clearCurrent(context);

        } else if ("com.calravik.internal.clicked".equals(action)) {
            FilterableNotification filterableNotification = intent.getParcelableExtra("notification");
            PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
            boolean isLandingPage = intent.getBooleanExtra("isLandingPage", false);
            boolean isAppLink = intent.getBooleanExtra("isAppLink", false);
            // A missing notification extra gives null, which onNotificationClicked ignores;
            // missing flags read as false.
            onNotificationClicked(filterableNotification, pendingIntent, isLandingPage, isAppLink);
        } else if ("com.calravik.internal.openUriReceiver".equals(action)) {
            FilterableNotification filterableNotification = intent.getParcelableExtra("notification");

            // Here context is the Android Context field.
            OpenUriAction.openUri(context, filterableNotification, config);
        }
    }

    /**
     * Reconciles the stored dwelling rows of one region type with the current matches and returns
     * the matches that the store lists as dwelling at the current time. Stored ids no longer
     * matched are deleted. Matches not yet stored get a row expiring dwellingMinutes from now, and
     * stored ids still matched keep their original expiry. When the recorder is enabled, matches
     * with a stored dwelling not in the returned set get a DWELL_SCHEDULED reason with that
     * dwelling's date.
     */
    public final Set<Notification2> filterDwelling(Set<Notification2> notifications, RegionType type) {
        Set<String> oldDwelling = ((NotificationStateDao) dwellingStore).getDwellingIds((Date) null, type);

        // Starts as every stored id; each id seen among the matches is removed, which leaves the
        // ones to delete.
        Set<String> shouldRemoveFromOldDwelling = new HashSet<String>(oldDwelling);
        Set<Notification2> shouldAddToNewDwelling = new HashSet<Notification2>();

        for (Notification2 notification : notifications) {
            if (oldDwelling.contains(notification.getUniqueId())) {
                shouldRemoveFromOldDwelling.remove(notification.getUniqueId());
            } else {
                shouldAddToNewDwelling.add(notification);
            }
        }

        // New dwellings expire after the notification's dwelling minutes
        NotificationStateDao dwellingDao = (NotificationStateDao) dwellingStore;
        SQLiteDatabase database = dwellingDao.databaseHelper.getDatabase();
        for (Notification2 notification : (HashSet<Notification2>) (HashSet) CollectionUtils.copy(shouldAddToNewDwelling)) {
            Calendar expires = dwellingDao.clock.getCalendar();
            expires.add(Calendar.MINUTE, notification.dwellingMinutes);
            Date expiryDate = expires.getTime();
            ContentValues values = new ContentValues();
            values.put("notification_id", notification.getUniqueId());
            // Expiry is stored in whole seconds; for example, a clock at 1,700,000,000,000 ms with
            // 5 dwelling minutes gives 1,700,000,300,000 ms, stored as 1,700,000,300.
            values.put("expires", Long.valueOf(expiryDate.getTime() / 1000L));
            // region_type holds the enum's numeric code.
            values.put("region_type", Integer.valueOf(notification.getType().code));
            database.insert("notification_dwelling", null, values);
        }

        SQLiteDatabase removeDatabase = ((NotificationStateDao) dwellingStore).databaseHelper.getDatabase();
        for (String notificationId : shouldRemoveFromOldDwelling) {
            removeDatabase.delete("notification_dwelling", "notification_id = ?", new String[]{notificationId});
        }

        NotificationStateDao currentDao = (NotificationStateDao) dwellingStore;
        // Queried after the inserts and deletes, so it reflects the updated table.
        Set<String> newDwelling = currentDao.getDwellingIds(currentDao.clock.getDate(), type);

        Set<Notification2> result = new HashSet<Notification2>();

        // A returned id with no matching notification adds nothing, and each id adds at most one
        // notification.
        for (String notificationId : newDwelling) {
            for (Notification2 notification : notifications) {
                if (notification.getUniqueId().equals(notificationId)) {
                    result.add(notification);
                    break;
                }
            }
        }

        // Record the dwell time of notifications that are still waiting
        NotificationStatusRecorder recorder = (NotificationStatusRecorder) filter;
        if (recorder.enabled) {
            // Read through the recorder's handler, cast to NotificationStateDao.
            Set<TimedValue> dwellings = ((NotificationStateDao) recorder.handler).getDwellings(type);
            for (Notification2 notification : notifications) {
                if (recorder.shouldHandle(notification)) {
                    for (TimedValue dwelling : dwellings) {
                        if (notification.getUniqueId().equals(dwelling.notificationId) && !newDwelling.contains(notification.getUniqueId())) {
                            NotificationBlockReason reason = NotificationBlockReason.DWELL_SCHEDULED;
                            Date date = dwelling.date;
                            String message = String.format(reason.message, reason.dateFormat.format(date));
                            recorder.updateNotificationReason(notification.getUniqueId(), message);
                        }
                    }
                }
            }
        }

        return result;
    }
}
