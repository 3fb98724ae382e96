/*
 * Reports a fatal BDError with a fixed message that can be sent through a Parcel; the public
 * constructor sets the message, and the private one restores it from a parcel.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Reported when the app lacks the location permission. Fatal: geotriggering and tempo cannot run without it.
 */
@Keep
class LocationPermissionNotGrantedError private constructor(private val reason: String) : BDError() {

    constructor() : this("Location permission has not been granted")

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = BDError.ERROR_CODE_LOCATION_SERVICE_PERMISSIONS

    override fun isFatal(): Boolean = true

    /**
     * Only the reason travels; isFatal answers true however the object was built.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LocationPermissionNotGrantedError> {

        /**
         * A missing string in the parcel yields an empty reason.
         */
        override fun createFromParcel(parcel: Parcel): LocationPermissionNotGrantedError = LocationPermissionNotGrantedError(parcel.readString() ?: "")

        override fun newArray(size: Int): Array<LocationPermissionNotGrantedError?> = arrayOfNulls(size)
    }
}
