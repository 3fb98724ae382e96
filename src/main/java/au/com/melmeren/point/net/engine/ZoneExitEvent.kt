/*
 * Carries a zone exit across Parcel boundaries. The write and read sides use the same order:
 * fence, zone, then dwellTime as an int.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable

data class ZoneExitEvent(
    val fenceInfo: FenceInfo,
    val zoneInfo: ZoneInfo,
    val dwellTime: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        fenceInfo.writeToParcel(parcel, 0)
        zoneInfo.writeToParcel(parcel, 0)
        parcel.writeInt(dwellTime)
    }

    /**
     * Parcelable needs a static CREATOR field, and naming the companion CREATOR makes Kotlin emit
     * it under that name.
     */
    companion object CREATOR : Parcelable.Creator<ZoneExitEvent> {
        override fun createFromParcel(parcel: Parcel): ZoneExitEvent =
            ZoneExitEvent(
                FenceInfo.CREATOR.createFromParcel(parcel),
                ZoneInfo.CREATOR.createFromParcel(parcel),
                parcel.readInt()
            )

        override fun newArray(size: Int): Array<ZoneExitEvent?> =
            arrayOfNulls(size)
    }

}
