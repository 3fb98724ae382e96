/*
 * Represents a non-fatal BDError whose message is fixed by the no-argument constructor; the
 * private constructor lets createFromParcel restore whatever reason a parcel carried.
 */
package au.com.melmeren.point

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import au.com.melmeren.point.net.engine.BDError

/**
 * Reported when tempo is started while it is already running. Not fatal: the running tempo goes on.
 */
@Keep
class TempoAlreadyInProgressError private constructor(private val reason: String) : BDError() {

    constructor() : this("Tempo is already in progress")

    override fun getReason(): String = reason

    override fun getErrorCode(): Int = BDError.ERROR_CODE_TEMPO_ALREADY_RUNNING

    override fun isFatal(): Boolean = false

    /**
     * The reason is the whole parcel payload, read back by the single readString in
     * createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(reason)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TempoAlreadyInProgressError> {

        /**
         * A null read gives an empty reason.
         */
        override fun createFromParcel(parcel: Parcel): TempoAlreadyInProgressError = TempoAlreadyInProgressError(parcel.readString() ?: "")

        override fun newArray(size: Int): Array<TempoAlreadyInProgressError?> = arrayOfNulls(size)
    }
}
