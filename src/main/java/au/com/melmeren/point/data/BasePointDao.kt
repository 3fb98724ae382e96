/*
 * Turns notifications and pending trigger events into rows and back. Each insert of a parent row
 * returns an id, which becomes the key of the zone, app, device, trigger-event, location and
 * app-state rows stored under it. save looks a notification up first and either inserts the whole
 * tree or rewrites only its top row. delete and the pending-event deletes take a stored tree apart
 * from the leaf rows up to the parent. The queries that read trees back return the
 * WithRelationships types, which the getters map to model objects.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.data.dbmodel.AppInfoEntity
import au.com.melmeren.point.data.dbmodel.AppStateEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedEntity
import au.com.melmeren.point.data.dbmodel.BeaconDetectedWithRelationships
import au.com.melmeren.point.data.dbmodel.BeaconLostEntity
import au.com.melmeren.point.data.dbmodel.BeaconLostWithRelationships
import au.com.melmeren.point.data.dbmodel.DeviceInfoEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredEntity
import au.com.melmeren.point.data.dbmodel.FenceEnteredWithRelationships
import au.com.melmeren.point.data.dbmodel.FenceExitedEntity
import au.com.melmeren.point.data.dbmodel.FenceExitedWithRelationships
import au.com.melmeren.point.data.dbmodel.LifecycleEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleEventWithRelationships
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationEventEntity
import au.com.melmeren.point.data.dbmodel.LifecycleNotificationWithRelationships
import au.com.melmeren.point.data.dbmodel.LocationDetailsEntity
import au.com.melmeren.point.data.dbmodel.NotificationEventEntity
import au.com.melmeren.point.data.dbmodel.NotificationWithRelationships
import au.com.melmeren.point.data.dbmodel.PendingBeaconEntity
import au.com.melmeren.point.data.dbmodel.PendingBeaconWithRelationships
import au.com.melmeren.point.data.dbmodel.PendingFenceEntity
import au.com.melmeren.point.data.dbmodel.PendingFenceWithRelationships
import au.com.melmeren.point.data.dbmodel.ZoneInfoEntity
import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.LifecycleNotification
import au.com.melmeren.point.model.LocationDetails
import au.com.melmeren.point.model.NotificationType
import au.com.melmeren.point.model.PendingEvent
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEventNotification
import au.com.melmeren.point.net.engine.AppState
import org.threeten.bp.Instant
import java.util.UUID

/**
 * The DAO behind [RainbowNotificationsDb]. The abstract members are implemented by the generated
 * PointDao; the [EventsPersistence] members are built on them here.
 */
abstract class BasePointDao : EventsPersistence {

    /**
     * The Long that each of these inserts returns is used by the methods below as the id under
     * which child rows are stored.
     */
    abstract suspend fun insertNotificationEvent(notificationEvent: NotificationEventEntity): Long

    abstract suspend fun insertLifecycleNotification(entity: LifecycleNotificationEventEntity): Long

    abstract suspend fun insertFence(entity: FenceEnteredEntity): Long

    abstract suspend fun insertRegion(fenceExitedEntity: FenceExitedEntity): Long

    abstract suspend fun insertFenceEnteredEvent(foreground: BeaconDetectedEntity): Long

    abstract suspend fun insertBeaconLostEvent(beaconLostEntity: BeaconLostEntity): Long

    abstract suspend fun insertLifecycleEvent(entity: LifecycleEventEntity): Long

    abstract suspend fun insertTriggerEvent(setting: PendingFenceEntity): Long

    abstract suspend fun insertTriggerChain(pendingBeaconEntity: PendingBeaconEntity): Long

    abstract suspend fun insertFenceTrigger(locationDetailsEntity: LocationDetailsEntity)

    abstract suspend fun insertBeacon(appInfoEntity: AppInfoEntity)

    abstract suspend fun insertSpatial(deviceInfoEntity: DeviceInfoEntity)

    abstract suspend fun insertEvent(zoneInfoEntity: ZoneInfoEntity)

    abstract fun insertProximity(appStateEntity: AppStateEntity)

    abstract suspend fun updateTriggerRecord(entity: NotificationEventEntity)

    abstract suspend fun updateLifecycleNotification(entity: LifecycleNotificationEventEntity)

    abstract suspend fun handleAppState(appState: AppStateEntity)

    /**
     * The list deletes take batches gathered from a stored tree; a tree with no events of a kind
     * passes an empty list.
     */
    abstract suspend fun deleteEvents(events: List<BeaconLostEntity>)

    abstract suspend fun deletePendingNotifications(events: List<FenceEnteredEntity>)

    abstract suspend fun deleteFences(fences: List<FenceExitedEntity>)

    abstract suspend fun deleteDeletables(deletables: List<BeaconDetectedEntity>)

    abstract suspend fun deleteLocations(locations: List<LocationDetailsEntity>)

    abstract suspend fun deleteAppStates(appStates: List<AppStateEntity>)

    abstract suspend fun deletePendingFence(pendingEvent: PendingFenceEntity)

    abstract suspend fun deletePendingBeacon(pendingEvent: PendingBeaconEntity)

    abstract suspend fun deleteNotificationEvent(event: NotificationEventEntity)

    abstract suspend fun deleteLifecycleNotificationEvent(pendingEvent: LifecycleNotificationEventEntity)

    abstract suspend fun deleteLifecycleEvent(info: LifecycleEventEntity)

    abstract suspend fun deleteZoneInfo(info: ZoneInfoEntity)

    abstract suspend fun deleteAppInfo(info: AppInfoEntity)

    abstract suspend fun deleteDeviceInfo(info: DeviceInfoEntity)

    abstract suspend fun getNotificationEvents(): List<NotificationWithRelationships>

    abstract suspend fun getNotificationByNotificationId(notificationId: Long): NotificationWithRelationships?

    abstract suspend fun getEventByTriggerChainAndType(
        triggerChainId: UUID,
        notificationType: NotificationType
    ): NotificationWithRelationships?

    abstract suspend fun getLifecycleNotificationEvents(): List<LifecycleNotificationWithRelationships>

    abstract suspend fun getLifecycleByNotificationId(notificationId: Long): LifecycleNotificationWithRelationships?

    abstract suspend fun findLifecycleNotificationEvent(lifecycleId: UUID): LifecycleNotificationWithRelationships?

    abstract suspend fun getLifecycleByLifecycleId(lifecycleId: UUID): LifecycleNotificationEventEntity?

    abstract suspend fun getPendingFences(): List<PendingFenceWithRelationships>

    abstract suspend fun getPendingBeacons(): List<PendingBeaconWithRelationships>

    abstract suspend fun getPendingFenceByEventId(eventId: Long): PendingFenceWithRelationships?

    abstract suspend fun getPendingBeaconByEventId(eventId: Long): PendingBeaconWithRelationships?

    abstract suspend fun findPendingFenceByChainId(triggerChainId: String): PendingFenceWithRelationships?

    abstract suspend fun findPendingBeaconByChainId(triggerChainId: String): PendingBeaconWithRelationships?

    abstract suspend fun getFenceEnteredBefore(time: Instant): List<FenceEnteredWithRelationships>

    abstract fun getEventExitedFencesBefore(instant: Instant): List<FenceExitedWithRelationships>

    abstract suspend fun fetchBeaconDetectedEventsBefore(instant: Instant): List<BeaconDetectedWithRelationships>

    abstract suspend fun getBeaconLostEventsBefore(timeStamp: Instant): List<BeaconLostWithRelationships>

    abstract suspend fun getLifecycleEventsBefore(instant: Instant): List<LifecycleEventWithRelationships>

    /**
     * Stores the pending event with its zone and its check-in events. PointDao runs this in one
     * transaction.
     */
    open suspend fun insertPendingEventInTransaction(event: PendingEvent) {
        // The two kinds differ in shape: a fence event holds a list of entry events, and a beacon
        // event holds exactly one detection.
        when (event) {
            is PendingEvent.PendingFenceEvent -> {
                // Example: a fence event with two entries of one location each stores one pending
                // row, one zone row, two fence-entered rows, two location rows and two app-state
                // rows, eight in all.
                val eventId = insertTriggerEvent(PendingFenceEntity(event))
                insertEvent(ZoneInfoEntity(eventId, event.zoneInfo))
                for (fenceEntered in event.fenceEntryEvents) {
                    val triggerId = insertFence(FenceEnteredEntity(eventId, fenceEntered))
                    // Each entry's own id, not the pending row's, keys its locations and app
                    // state.
                    insertTriggerDetails(triggerId, fenceEntered.locations, fenceEntered.applicationState)
                }
            }

            is PendingEvent.PendingBeaconEvent -> {
                val eventId = insertTriggerChain(PendingBeaconEntity(event))
                insertEvent(ZoneInfoEntity(eventId, event.zoneInfo))
                val beaconDetected = event.beaconDetected
                // The detection row is keyed by the pending beacon row, and its own id then keys
                // the detection's locations and app state.
                val triggerId = insertFenceEnteredEvent(BeaconDetectedEntity(eventId, beaconDetected))
                insertTriggerDetails(triggerId, beaconDetected.locations, beaconDetected.applicationState)
            }
        }
    }

    /**
     * Stores the notification with its app, device and zone info and its trigger events. PointDao
     * runs this in one transaction.
     */
    open suspend fun insertEventNotification(eventNotification: EventNotification) {
        // Only trigger and lifecycle notifications are stored; any other kind throws
        // IllegalArgumentException before a row is written.
        when (eventNotification) {
            is TriggerEventNotification -> {
                // The notification row goes in first because its id keys the app, device and zone
                // rows and every trigger event.
                val notificationId = insertNotificationEvent(NotificationEventEntity(eventNotification))
                insertBeacon(AppInfoEntity(notificationId, eventNotification.appInfo))
                insertSpatial(DeviceInfoEntity(notificationId, eventNotification.deviceInfo))
                insertEvent(ZoneInfoEntity(notificationId, eventNotification.zoneInfo))
                // Each trigger event subtype goes to its own table, and each one gets its
                // locations and app state through insertTriggerDetails.
                for (event in eventNotification.triggerEvents) {
                    when (event) {
                        is TriggerEvent.FenceEnteredEvent -> {
                            val triggerId = insertFence(FenceEnteredEntity(notificationId, event))
                            insertTriggerDetails(triggerId, event.locations, event.applicationState)
                        }

                        is TriggerEvent.FenceExitedEvent -> {
                            val triggerId = insertRegion(FenceExitedEntity(notificationId, event))
                            insertTriggerDetails(triggerId, event.locations, event.applicationState)
                        }

                        is TriggerEvent.BeaconDetectedEvent -> {
                            val triggerId = insertFenceEnteredEvent(BeaconDetectedEntity(notificationId, event))
                            insertTriggerDetails(triggerId, event.locations, event.applicationState)
                        }

                        is TriggerEvent.BeaconLostEvent -> {
                            val triggerId = insertBeaconLostEvent(BeaconLostEntity(notificationId, event))
                            insertTriggerDetails(triggerId, event.locations, event.applicationState)
                        }

                        else -> throw IllegalArgumentException("${event.eventType} is not a trigger event")
                    }
                }
            }

            is LifecycleNotification -> {
                // Lifecycle notifications have no zone row, and their events carry no locations:
                // each event gets only its own row and an app state keyed by it.
                val notificationId = insertLifecycleNotification(LifecycleNotificationEventEntity(eventNotification))
                insertBeacon(AppInfoEntity(notificationId, eventNotification.appInfo))
                insertSpatial(DeviceInfoEntity(notificationId, eventNotification.deviceInfo))
                for (event in eventNotification.triggerEvents) {
                    val triggerId = insertLifecycleEvent(LifecycleEventEntity(notificationId, event))
                    insertProximity(AppStateEntity(triggerId, event.applicationState))
                }
            }

            else -> throw IllegalArgumentException("${eventNotification.notificationType} notifications are not stored")
        }
    }

    /**
     * Stores one location row per entry in locations, then exactly one app-state row, all keyed by
     * triggerId; an empty list stores only the app state.
     */
    private suspend fun insertTriggerDetails(triggerId: Long, locations: List<LocationDetails>, appState: AppState) {
        for (location in locations) {
            insertFenceTrigger(LocationDetailsEntity(triggerId, location))
        }
        insertProximity(AppStateEntity(triggerId, appState))
    }

    /**
     * Trigger notifications are matched by trigger chain id and notification type, and lifecycle
     * ones by notification id, so saving the same one twice updates it rather than storing it
     * again.
     */
    override suspend fun save(notification: EventNotification) {
        // Any other notification kind goes to insertEventNotification, which throws
        // IllegalArgumentException for it.
        when (notification) {
            is TriggerEventNotification -> {
                val stored = getEventByTriggerChainAndType(notification.triggerChainId, notification.notificationType)
                if (stored == null) {
                    insertEventNotification(notification)
                } else {
                    // On a match only the top notification row is rewritten, with the stored row
                    // id copied in so that the update hits it; the app, device, zone and event
                    // rows stay as first stored.
                    updateTriggerRecord(NotificationEventEntity(notification).apply {
                        notificationId = stored.notificationEventEntity.notificationId
                    })
                }
            }

            is LifecycleNotification -> {
                val stored = getLifecycleByLifecycleId(notification.notificationId)
                if (stored == null) {
                    insertEventNotification(notification)
                } else {
                    // The stored row's id is carried over, so the update replaces that row and
                    // leaves its children as they were.
                    updateLifecycleNotification(LifecycleNotificationEventEntity(notification).apply {
                        notificationId = stored.notificationId
                    })
                }
            }

            else -> insertEventNotification(notification)
        }
    }

    /**
     * A notification with no stored match is ignored, and a kind other than trigger or lifecycle
     * matches no branch; either way the database is unchanged.
     */
    override suspend fun delete(notification: EventNotification) {
        when (notification) {
            is TriggerEventNotification -> {
                val stored = getEventByTriggerChainAndType(notification.triggerChainId, notification.notificationType)
                    ?: return
                // Leaf rows go first: the locations and app states of all four event kinds, then
                // the event rows, then zone, app and device info, and last the notification row
                // whose id they all carry.
                deleteTriggerEvents(
                    stored.fenceEnteredEvents.map { Triple(it.fenceEnteredEntity, it.locations, it.appStateEntity) } +
                        stored.fenceExitedEvents.map { Triple(it.fenceExitedEntity, it.locations, it.appStateEntity) } +
                        stored.beaconDetectedEvents.map { Triple(it.beaconDetectedEntity, it.locations, it.appStateEntity) } +
                        stored.beaconLostEvents.map { Triple(it.beaconLostEntity, it.locations, it.appStateEntity) }
                )
                deletePendingNotifications(stored.fenceEnteredEvents.map { it.fenceEnteredEntity })
                deleteFences(stored.fenceExitedEvents.map { it.fenceExitedEntity })
                deleteDeletables(stored.beaconDetectedEvents.map { it.beaconDetectedEntity })
                deleteEvents(stored.beaconLostEvents.map { it.beaconLostEntity })
                deleteZoneInfo(stored.zoneInfo)
                deleteAppInfo(stored.appInfo)
                deleteDeviceInfo(stored.deviceInfo)
                // The notification row is deleted last, once no remaining row of this tree carries
                // its id.
                deleteNotificationEvent(stored.notificationEventEntity)
            }

            is LifecycleNotification -> {
                val stored = findLifecycleNotificationEvent(notification.notificationId) ?: return
                // The lifecycle tree is taken apart in the same leaf-to-root order, with
                // handleAppState called on the event's app state before the event row is deleted.
                handleAppState(stored.lifecycleEvent.appState)
                deleteLifecycleEvent(stored.lifecycleEvent.lifecycleEventEntity)
                deleteAppInfo(stored.appInfo)
                deleteDeviceInfo(stored.deviceInfo)
                deleteLifecycleNotificationEvent(stored.notificationEventEntity)
            }
        }
    }

    /**
     * Deletes the locations and app states of the given events.
     */
    private suspend fun deleteTriggerEvents(events: List<Triple<Any, List<LocationDetailsEntity>, AppStateEntity>>) {
        // Example: two events with three locations each give one deleteLocations call with six
        // rows and one deleteAppStates call with two; the callers delete the event rows themselves
        // afterwards.
        deleteLocations(events.flatMap { it.second })
        deleteAppStates(events.map { it.third })
    }

    override suspend fun remove(notification: EventNotification) = delete(notification)

    /**
     * Pending notifications are the stored trigger notifications and scheduled ones the stored
     * lifecycle notifications; both are rebuilt in full from their rows.
     */
    override suspend fun getPendingNotifications(): List<EventNotification> =
        getNotificationEvents().map { it.toTriggerEventNotification() }

    override suspend fun getScheduledNotifications(): List<EventNotification> =
        getLifecycleNotificationEvents().map { it.toLifecycleNotification() }

    override suspend fun getPendingFenceEvents(): List<PendingEvent.PendingFenceEvent> =
        getPendingFences().map { it.toPendingFenceEvent() }

    override suspend fun getPendingBeaconEvents(): List<PendingEvent.PendingBeaconEvent> =
        getPendingBeacons().map { it.toPendingBeaconEvent() }

    override suspend fun persist(event: PendingEvent) = insertPendingEventInTransaction(event)

    /**
     * A pending event is matched by its trigger chain id as a string; when none is stored, nothing
     * happens.
     */
    override suspend fun deletePendingEvent(event: PendingEvent) {
        when (event) {
            is PendingEvent.PendingFenceEvent ->
                findPendingFenceByChainId(event.triggerChainId.toString())?.let { deleteStoredFence(it) }

            is PendingEvent.PendingBeaconEvent ->
                findPendingBeaconByChainId(event.triggerChainId.toString())?.let { deleteStoredBeacon(it) }
        }
    }

    /**
     * Clears every pending fence and beacon event together with its rows, one tree at a time;
     * stored notifications are not touched.
     */
    override suspend fun clear() {
        getPendingFences().forEach { deleteStoredFence(it) }
        getPendingBeacons().forEach { deleteStoredBeacon(it) }
    }

    /**
     * Deletes in leaf-to-root order: locations and app states, then the entry rows, then the zone
     * row, and last the pending fence row that keys them.
     */
    private suspend fun deleteStoredFence(stored: PendingFenceWithRelationships) {
        deleteTriggerEvents(stored.fenceEntryEvents.map { Triple(it.fenceEnteredEntity, it.locations, it.appStateEntity) })
        deletePendingNotifications(stored.fenceEntryEvents.map { it.fenceEnteredEntity })
        deleteZoneInfo(stored.zoneInfo)
        deletePendingFence(stored.pendingFenceEntity)
    }

    /**
     * Follows the same order as for a fence, over the single detection that the beacon event
     * holds.
     */
    private suspend fun deleteStoredBeacon(stored: PendingBeaconWithRelationships) {
        val beaconDetected = stored.beaconDetectedWithRelationships
        deleteTriggerEvents(listOf(Triple(beaconDetected.beaconDetectedEntity, beaconDetected.locations, beaconDetected.appStateEntity)))
        deleteDeletables(listOf(beaconDetected.beaconDetectedEntity))
        deleteZoneInfo(stored.zoneInfo)
        deletePendingBeacon(stored.pendingBeaconEntity)
    }

    /**
     * Rebuilds the model event from its rows in constructor order: zone info, trigger chain id,
     * spatial object, then the entry events converted one by one.
     */
    private fun PendingFenceWithRelationships.toPendingFenceEvent() = PendingEvent.PendingFenceEvent(
        zoneInfo.toNotificationZoneInfo(),
        pendingFenceEntity.triggerChainId,
        pendingFenceEntity.spatialObject,
        fenceEntryEvents.map { it.toFenceEnteredEvent() }
    )

    /**
     * Works like the fence case, but with one converted detection in place of the list of entries.
     */
    private fun PendingBeaconWithRelationships.toPendingBeaconEvent() = PendingEvent.PendingBeaconEvent(
        zoneInfo.toNotificationZoneInfo(),
        pendingBeaconEntity.triggerChainId,
        pendingBeaconEntity.spatialObject,
        beaconDetectedWithRelationships.toBeaconDetectedEvent()
    )
}
