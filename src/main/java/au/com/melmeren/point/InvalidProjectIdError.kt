package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * The global config service does not know the project id. As an authentication error it is
 * fatal and resets the SDK.
 */
@Keep
class InvalidProjectIdError private constructor(reason: String) : BDAuthenticationError(reason) {

    constructor() : this("Invalid project id")

    companion object CREATOR : Parcelable.Creator<InvalidProjectIdError> {

        override fun createFromParcel(parcel: Parcel): InvalidProjectIdError =
            InvalidProjectIdError(parcel.readString() ?: "")

        override fun newArray(size: Int): Array<InvalidProjectIdError?> = arrayOfNulls(size)
    }
}
