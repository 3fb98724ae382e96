/*
 * Converts fences and beacons to and from JSON with two adapters from the shared Moshi instance,
 * dispatching on runtime type when writing and on content when reading.
 */
package au.com.melmeren.point.data

import au.com.melmeren.application.model.geo.Fence
import au.com.melmeren.application.model.indoor.Beacon
import au.com.melmeren.model.geo.ISpatialObject
import com.squareup.moshi.JsonAdapter

class SpatialObjectJsonMapper {
    private val fenceAdapter: JsonAdapter<Fence> = DataModule.moshi.adapter(Fence::class.java)
    private val beaconAdapter: JsonAdapter<Beacon> = DataModule.moshi.adapter(Beacon::class.java)

    /**
     * Any ISpatialObject other than Fence or Beacon throws IllegalArgumentException.
     */
    fun spatialObjectToJson(iSpatialObject: ISpatialObject): String {
        return when (iSpatialObject) {
            is Fence -> fenceToJson(iSpatialObject)
            is Beacon -> beaconToJson(iSpatialObject)
            else -> throw IllegalArgumentException("iSpatialObject must either Fence or Beacon, is $iSpatialObject")
        }
    }

    fun fenceFromJson(value: String): Fence? {
        return fenceAdapter.fromJson(value)
    }

    fun parseSpatialObject(value: String): ISpatialObject? {
        // Any text containing the substring macAddress, in a key or a value, goes to the beacon
        // adapter; everything else is read as a fence.
        return if (value.contains("macAddress"))
            beaconFromJson(value)
        else
            fenceFromJson(value)
    }

    fun fenceToJson(fence: Fence): String {
        return fenceAdapter.toJson(fence)
    }

    fun beaconFromJson(value: String): Beacon? {
        return beaconAdapter.fromJson(value)
    }

    fun beaconToJson(beacon: Beacon): String {
        return beaconAdapter.toJson(beacon)
    }
}
