/*
 * Holds the descriptive fields of a beacon and lets it pass between Android components as a
 * Parcelable, with writeToParcel and CREATOR sharing one fixed field order.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.Point

data class BeaconInfo(
        val id: String?,
        val name: String?,
        val macAddress: String?,
        val location: Point?,
        val range: Int?,
        val txPower: Int?,
        @Deprecated("Unused")
        val description: String?) : Parcelable {

    /**
     * Null string fields print as 'null' inside the quotes.
     */
    override fun toString(): String {
        return "BeaconInfo{id='" + id + "', name='" + name + "', macAddress='" + macAddress +
                "', location=" + location + ", range=" + range + ", txPower=" + txPower +
                ", description='" + description + "'}"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(macAddress)
        parcel.writeParcelable(location, flags)
        // Each nullable Int is written as a presence flag followed by the value: a range of 5
        // writes 1 then 5, while a null range writes only 0, so the reader must check the flag
        // before reading a value.
        if (range != null) {
            parcel.writeInt(1)
            parcel.writeInt(range)
        } else {
            parcel.writeInt(0)
        }

        if (txPower != null) {
            parcel.writeInt(1)
            parcel.writeInt(txPower)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BeaconInfo> {
        /**
         * Constructor arguments are evaluated left to right, which reproduces the exact order used
         * by writeToParcel; reordering either side corrupts every later field.
         */
        override fun createFromParcel(parcel: Parcel): BeaconInfo {
            return BeaconInfo(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readParcelable(BeaconInfo::class.java.classLoader),
                    if (parcel.readInt() != 0) parcel.readInt() else {
                        null
                    },
                    if (parcel.readInt() != 0) parcel.readInt() else {
                        null
                    },
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<BeaconInfo?> {
            return arrayOfNulls(size)
        }
    }
}
