/*
 * Represents a non-fatal error, code 14, raised while handling a geo-trigger event. Being a data
 * class, it gets equality, hashing and toString from the message. The message is parcelled as a
 * single string through getReason, and the public Parcel constructor rebuilds it for CREATOR.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Error that was received performing a Geo Trigger event
 *
 * @property message the message that the error contains
 */
@Keep
data class BDGeoTriggerError internal constructor(private val message: String) : BDError() {
    override fun getReason(): String = message

    /**
     * A null string read from the parcel becomes an empty message, so rebuilding never fails on a
     * missing value.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    override fun getErrorCode(): Int = 14

    override fun isFatal(): Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BDGeoTriggerError> {

        override fun createFromParcel(parcel: Parcel): BDGeoTriggerError {
            return BDGeoTriggerError(parcel)
        }

        override fun newArray(i: Int): Array<BDGeoTriggerError?> {
            return Array(i) { null }
        }
    }
}
