/*
 * Represents a fatal BDError with a fixed message that survives being written to and read from a
 * Parcel.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Reported when the tempo destination id is empty or unknown to the server. Fatal: tempo stops.
 */
@Keep
class TempoInvalidDestinationIdError private constructor(private val reason: String) : BDError() {

    constructor() : this("The tempo destination id is invalid")

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = BDError.ERROR_CODE_INVALID_DESTINATION_ID

    /**
     * Fatality is fixed at true rather than stored, so it is not part of the parcel.
     */
    override fun isFatal(): Boolean = true

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TempoInvalidDestinationIdError> {

        /**
         * Restores the reason written by writeToParcel, or an empty one when the parcel gives
         * null.
         */
        override fun createFromParcel(parcel: Parcel): TempoInvalidDestinationIdError = TempoInvalidDestinationIdError(parcel.readString() ?: "")

        override fun newArray(size: Int): Array<TempoInvalidDestinationIdError?> = arrayOfNulls(size)
    }
}
