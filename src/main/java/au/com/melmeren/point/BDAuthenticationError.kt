/*
 * Represents an authentication failure that always reports error code 3 and is always fatal,
 * carrying a single reason string. Equality and hashing use only that reason. It travels through a
 * Parcel by writing just the reason, which the private Parcel constructor reads back when CREATOR
 * rebuilds it.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Object representing an authentication error
 *
 */
@Keep
open class BDAuthenticationError(private val reason: String) : BDError() {

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = 3

    override fun isFatal(): Boolean = true

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // The class is open, so comparing exact runtime classes means a subclass instance is never
        // equal to a plain instance, even when the reasons match.
        if (javaClass != other.javaClass) return false

        other as BDAuthenticationError

        if (reason != other.reason) return false

        return true
    }

    override fun hashCode(): Int = reason.hashCode()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents(): Int = 0

    /**
     * The reason is non-null, so a parcel it wrote never holds null here; the non-null assertion
     * throws on a parcel that does.
     */
    private constructor(parcel: Parcel) : this(parcel.readString()!!)

    companion object CREATOR : Parcelable.Creator<BDAuthenticationError> {

        override fun createFromParcel(source: Parcel): BDAuthenticationError =
                BDAuthenticationError(source)

        override fun newArray(size: Int): Array<BDAuthenticationError?> = arrayOfNulls(size)
    }
}
