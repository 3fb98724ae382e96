/*
 * Carries one location fix as latitude, longitude, speed, bearing and timestamp. It is built from
 * an internal LocationUpdate and passed between components as a Parcelable. Speed and bearing use
 * -1f to mean no value, so callers use the has methods to tell a real zero from a missing one.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate

data class LocationInfo(val latitude: Double, val longitude: Double,
                        private val speed: Float,private val bearing: Float,
                        val timeStamp: Long): Parcelable {
    fun getBearing(): Double {
        // A missing bearing (-1f) reads as 0.0, so check hasBearing to tell the two apart.
        return if (bearing == -1f) {
            0.0
        } else bearing.toDouble()
    }

    fun getSpeed(): Double {
        return if (speed == -1f) {
            0.0
        } else speed.toDouble()
    }

    fun hasBearing(): Boolean {
        return bearing != -1f
    }

    fun hasSpeed(): Boolean {
        return speed != -1f
    }

    internal constructor(bdLocation: LocationUpdate) :
        this(bdLocation.point.latitude, bdLocation.point.longitude,
            bdLocation.speed, bdLocation.bearing,
            bdLocation.time)

    /**
     * Prints the raw stored speed and bearing, so a missing value shows as -1.0.
     */
    override fun toString(): String {
        return "LocationInfo{latitude=$latitude, longitude=$longitude, speed=$speed, " +
                "bearing=$bearing, timeStamp=$timeStamp}"
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // Writes happen in the same order createFromParcel reads them: two doubles, two
            // floats, then the long.
            writeDouble(latitude);writeDouble(longitude)
            writeFloat(speed);writeFloat(bearing)
            writeLong(timeStamp)
        }
    }

    class LocationInfoCreator : Parcelable.Creator<LocationInfo> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            LocationInfo(readDouble(),readDouble(), readFloat(),
                readFloat(), readLong())
        }

        override fun newArray(size: Int): Array<LocationInfo?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField val CREATOR : Parcelable.Creator<LocationInfo> = LocationInfoCreator()
    }
}
