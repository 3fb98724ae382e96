/*
 * Wraps a fixed message as a non-fatal BDError that can be written to a Parcel; callers use the
 * no-argument constructor, and createFromParcel uses the private one to restore the stored reason.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Reported when the custom event metadata has more than 20 entries. Not fatal: the previous metadata stays in use.
 */
@Keep
class CustomEventMetaDataSetError private constructor(private val reason: String) : BDError() {

    constructor() : this("Custom event metadata was not set: at most 20 entries are allowed")

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = BDError.ERROR_CODE_CUSTOM_METADATA_NOT_SET

    override fun isFatal(): Boolean = false

    /**
     * The parcel holds just the reason; code and fatality come from the class itself.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CustomEventMetaDataSetError> {

        /**
         * Reads back the one string written above and falls back to an empty reason on null.
         */
        override fun createFromParcel(parcel: Parcel): CustomEventMetaDataSetError = CustomEventMetaDataSetError(parcel.readString() ?: "")

        override fun newArray(size: Int): Array<CustomEventMetaDataSetError?> = arrayOfNulls(size)
    }
}
