package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Reported when the zone database cannot be opened because the disk is full. Not fatal: the SDK runs on without it.
 */
@Keep
class DiskFullError private constructor(private val reason: String) : BDError() {

    constructor() : this("The disk is full; the zone database could not be opened")

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = BDError.ERROR_CODE_DISK_FULL

    override fun isFatal(): Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DiskFullError> {

        override fun createFromParcel(parcel: Parcel): DiskFullError = DiskFullError(parcel.readString() ?: "")

        override fun newArray(size: Int): Array<DiskFullError?> = arrayOfNulls(size)
    }
}
