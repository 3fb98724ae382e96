package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * A network or engine start error; the caller decides whether it is fatal.
 */
@Keep
class BDNetworkError(private val reason: String, private val isFatal: Boolean) : BDError() {

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = BDError.ERROR_CODE_NETWORK

    override fun isFatal(): Boolean = isFatal

    /**
     * The reason first, then isFatal as 1 or 0, in the order createFromParcel reads them.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
        dest.writeInt(if (isFatal) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BDNetworkError> {

        override fun createFromParcel(parcel: Parcel): BDNetworkError =
            BDNetworkError(parcel.readString() ?: "", parcel.readInt() == 1)

        override fun newArray(size: Int): Array<BDNetworkError?> = arrayOfNulls(size)
    }
}
