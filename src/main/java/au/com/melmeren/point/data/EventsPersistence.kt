package au.com.melmeren.point.data

import au.com.melmeren.point.model.EventNotification
import au.com.melmeren.point.model.PendingEvent

/**
 * Stores the notifications waiting to be sent and the pending check-in events that a later
 * check-out is matched against.
 */
interface EventsPersistence {
    /**
     * Stores the notification, or updates the stored copy when it is already there.
     */
    suspend fun save(notification: EventNotification)

    suspend fun delete(notification: EventNotification)

    suspend fun remove(notification: EventNotification)

    /**
     * Stored trigger notifications.
     */
    suspend fun getPendingNotifications(): List<EventNotification>

    /**
     * Stored lifecycle notifications.
     */
    suspend fun getScheduledNotifications(): List<EventNotification>

    suspend fun getPendingFenceEvents(): List<PendingEvent.PendingFenceEvent>

    suspend fun getPendingBeaconEvents(): List<PendingEvent.PendingBeaconEvent>

    suspend fun persist(event: PendingEvent)

    suspend fun deletePendingEvent(event: PendingEvent)

    /**
     * Deletes every pending event.
     */
    suspend fun clear()
}

typealias EventsDao = EventsPersistence
