/*
 * Stores a proximity as its constant name and back.
 */
package au.com.melmeren.point.data

import au.com.melmeren.application.model.Proximity

internal class ProximityConverter {
    /**
     * An unknown name throws IllegalArgumentException.
     */
    fun toProximity(value: String): Proximity = Proximity.valueOf(value)

    fun toDatabaseValue(proximity: Proximity): String = proximity.name
}
