/*
 * Carries a zone entry across Parcel boundaries. writeToParcel and createFromParcel must handle
 * the fields in the same order: fence, zone, location, then the exit flag as an int.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable

data class ZoneEntryEvent(
    val fenceInfo: FenceInfo,
    val zoneInfo: ZoneInfo,
    val locationInfo: LocationInfo,
    val isExitEnabled: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        fenceInfo.writeToParcel(parcel, 0)
        zoneInfo.writeToParcel(parcel, 0)
        locationInfo.writeToParcel(parcel, 0)
        // Booleans are stored as ints, with 1 for true and 0 for false. On reading, any nonzero
        // value counts as true.
        parcel.writeInt(if (isExitEnabled) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ZoneEntryEvent> {
        override fun createFromParcel(parcel: Parcel): ZoneEntryEvent =
            ZoneEntryEvent(
                FenceInfo.CREATOR.createFromParcel(parcel),
                ZoneInfo.CREATOR.createFromParcel(parcel),
                LocationInfo.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0
            )

        override fun newArray(size: Int): Array<ZoneEntryEvent?> =
            arrayOfNulls(size)
    }

}
