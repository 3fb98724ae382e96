/*
 * Groups a pending fence row with its zone info and its fence-entry events.
 */
package au.com.melmeren.point.data.dbmodel

data class PendingFenceWithRelationships(
        val pendingFenceEntity: PendingFenceEntity,

        val zoneInfo: ZoneInfoEntity,

        val fenceEntryEvents: List<FenceEnteredWithRelationships>
)
