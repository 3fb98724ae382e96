/*
 * Represents an internal, non-fatal remote-config error, code 13, holding one message. It parcels
 * by writing the message through getReason, and its Parcel constructor reads it back, substituting
 * "" for null.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.BDError

internal class BDRemoteConfigError(val message: String) : BDError() {
    override fun getReason(): String = message
    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun getErrorCode(): Int = 13

    override fun isFatal(): Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BDRemoteConfigError> {

        override fun createFromParcel(parcel: Parcel): BDRemoteConfigError {
            return BDRemoteConfigError(parcel)
        }

        override fun newArray(i: Int): Array<BDRemoteConfigError?> {
            return Array(i) { null }
        }
    }
}
