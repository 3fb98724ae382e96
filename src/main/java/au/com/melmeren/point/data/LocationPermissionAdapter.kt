/*
 * Converts LocationPermission to text via toString and back by constant name with valueOf.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.net.engine.LocationPermission

class LocationPermissionAdapter {
    fun parseLocationPermission(value: String): LocationPermission {
        // A name matching no constant throws IllegalArgumentException.
        return LocationPermission.valueOf(value)
    }

    fun locationPermissionToJson(locationPermission: LocationPermission): String {
        return locationPermission.toString()
    }
}
