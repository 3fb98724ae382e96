/*
 * Carries a fixed reason through BDError and across a Parcel; the public constructor supplies the
 * message, and the private one is reached only when a parcel is read back.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Reported when the device has no Bluetooth Low Energy. Not fatal: geotriggering runs on, without beacons.
 */
@Keep
class BLENotAvailableError private constructor(private val reason: String) : BDError() {

    constructor() : this("Bluetooth Low Energy is not available on this device; beacons are not detected")

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = BDError.ERROR_CODE_BLE_NOT_AVAILABLE

    override fun isFatal(): Boolean = false

    /**
     * Only the reason is written, because the error code and fatality are constants of the class.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BLENotAvailableError> {

        /**
         * A null string becomes an empty reason.
         */
        override fun createFromParcel(parcel: Parcel): BLENotAvailableError = BLENotAvailableError(parcel.readString() ?: "")

        override fun newArray(size: Int): Array<BLENotAvailableError?> = arrayOfNulls(size)
    }
}
