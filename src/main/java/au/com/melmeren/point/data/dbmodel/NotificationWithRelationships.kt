/*
 * Rebuilds a TriggerEventNotification from a notification row and the rows related to it. Each of
 * the four lists of event rows pairs an event row with its location rows and an app-state row.
 * Each list is mapped to its TriggerEvent subtype, the four results are joined into one list, and
 * that list is ordered by eventTime. The notification row's own fields fill the rest of the
 * notification, along with app, device and zone info converted through their to... methods.
 */
package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEvent.BeaconDetectedEvent
import au.com.melmeren.point.model.TriggerEvent.BeaconLostEvent
import au.com.melmeren.point.model.TriggerEvent.FenceEnteredEvent
import au.com.melmeren.point.model.TriggerEvent.FenceExitedEvent
import au.com.melmeren.point.model.TriggerEventNotification

data class NotificationWithRelationships(
        val notificationEventEntity: NotificationEventEntity,
        val zoneInfo: ZoneInfoEntity,
        val appInfo: AppInfoEntity,
        val deviceInfo: DeviceInfoEntity,
        val fenceEnteredEvents: List<FenceEnteredWithRelationships>,
        val fenceExitedEvents: List<FenceExitedWithRelationships>,
        val beaconDetectedEvents: List<BeaconDetectedWithRelationships>,
        val beaconLostEvents: List<BeaconLostWithRelationships>
) {

    /**
     * Orders events by eventTime alone through compareValues, so two equal times compare as 0, and
     * a null time, if the type allows one, sorts before any value.
     */
    class EventTimeComparator : Comparator<TriggerEvent> {
        override fun compare(o1: TriggerEvent, o2: TriggerEvent): Int {
            return compareValues(o1.eventTime, o2.eventTime)
        }
    }

    /**
     * Each call builds new event objects from the stored rows, and an empty list of any event type
     * adds nothing to the merged list.
     */
    fun toTriggerEventNotification(): TriggerEventNotification {

        //map event entities to events and merge lists for different event types
        val allEvents =
            fenceEnteredEvents.map { (fenceEnteredEntity, locationEntities, appState) ->
                with(fenceEnteredEntity) {
                    // Destructuring is positional, taking each wrapper's first three components as
                    // event row, location rows and app state, and the three blocks below do the
                    // same.
                    FenceEnteredEvent(
                        fenceId,
                        fenceName,
                        locationEntities.map { it.toRealLocationDetails() },
                        appState.toAppState(),
                        eventTime,
                        localEventTime
                    )
                }
            } + fenceExitedEvents.map { (fenceExitedEntity, locationEntities, appState) ->
                with(fenceExitedEntity) {
                    FenceExitedEvent(
                        fenceId,
                        fenceName,
                        distance,
                        distanceRequired,
                        dwellTime,
                        locationEntities.map { it.toRealLocationDetails() },
                        appState.toAppState(),
                        eventTime,
                        localEventTime
                    )
                }
            } + beaconDetectedEvents.map { (beaconDetectedEntity, locationEntities, appState) ->
                with(beaconDetectedEntity) {
                    BeaconDetectedEvent(
                        beaconId,
                        beaconName,
                        proximity,
                        locationEntities.map { it.toRealLocationDetails() },
                        appState.toAppState(),
                        eventTime,
                        localEventTime
                    )
                }
            } + beaconLostEvents.map { (beaconLostEntity, locationEntities, appState) ->
                with(beaconLostEntity) {
                    BeaconLostEvent(
                        beaconId,
                        beaconName,
                        proximity,
                        dwellTime,
                        locationEntities.map { it.toRealLocationDetails() },
                        appState.toAppState(),
                        eventTime,
                        localEventTime
                    )
                }
            }


        return with(notificationEventEntity) {
            // sortedWith is stable, so events with the same eventTime keep the merge order: fence
            // entered, fence exited, beacon detected, then beacon lost. For example, an exit at
            // time 5 and an entry at time 10 come out exit first, while both at time 5 stay entry
            // first.
            TriggerEventNotification(
                notificationType,
                appInfo.toAppInfo(),
                allEvents.sortedWith(EventTimeComparator()),
                installRef,
                projectId,
                deviceInfo.toDeviceInfo(),
                submissionTime,
                triggerChainId,
                zoneInfo.toNotificationZoneInfo(),
                retryCount
            )
        }
    }
}
