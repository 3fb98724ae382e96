/*
 * The constructor is public, so whoever reports the failure chooses the reason; the class adds
 * only a fixed error code and non-fatality.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Reported when the rules could not be downloaded or applied. Not fatal: the download is
 * scheduled again.
 */
@Keep
class RuleDownloadError(private val reason: String) : BDError() {

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = BDError.ERROR_CODE_RULE_DOWNLOAD_ERROR

    override fun isFatal(): Boolean = false

    /**
     * Writes the caller's reason alone; createFromParcel rebuilds it and turns a null into an
     * empty string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RuleDownloadError> {

        override fun createFromParcel(parcel: Parcel): RuleDownloadError = RuleDownloadError(parcel.readString() ?: "")

        override fun newArray(size: Int): Array<RuleDownloadError?> = arrayOfNulls(size)
    }
}
