/*
 * Groups a pending beacon row with its zone info and its beacon-detected event.
 */
package au.com.melmeren.point.data.dbmodel

data class PendingBeaconWithRelationships(
        val pendingBeaconEntity: PendingBeaconEntity,

        val zoneInfo: ZoneInfoEntity,

        val beaconDetectedWithRelationships: BeaconDetectedWithRelationships
)
