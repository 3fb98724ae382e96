/*
 * Represents an internal, non-fatal error, code 15, holding one message. Its Parcel constructor
 * and CREATOR rebuild it from the single string that writeToParcel stores.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.point.net.engine.BDError

internal class BDTempoError(val message: String) : BDError() {
    override fun getReason(): String = message
    /**
     * Reading null gives an empty message rather than throwing.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun getErrorCode(): Int = 15

    override fun isFatal(): Boolean = false

    /**
     * Writes only the reason.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BDTempoError> {

        override fun createFromParcel(parcel: Parcel): BDTempoError {
            return BDTempoError(parcel)
        }

        override fun newArray(i: Int): Array<BDTempoError?> {
            return Array(i) { null }
        }
    }
}
