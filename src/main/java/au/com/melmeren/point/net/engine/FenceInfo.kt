/*
 * Holds one fence's identifiers, name and geometry as an immutable value that Android components
 * can pass between them as a Parcelable.
 */
package au.com.melmeren.point.net.engine

import android.os.Parcel
import android.os.Parcelable
import au.com.melmeren.model.geo.Geometry

data class FenceInfo(val id: String?,val name: String?, val applicationId: String?,
                     val geometry: Geometry?, @Deprecated("Unused") val description: String?) : Parcelable {

    override fun describeContents() = 0

    /**
     * Field order here must match the reads in createFromParcel; geometry is written as a nested
     * Parcelable using the same flags.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        with(parcel) {
            writeString(id); writeString(name); writeString(applicationId); writeParcelable(geometry, i); writeString(description)
        }
    }

    companion object {
        @JvmField val CREATOR : Parcelable.Creator<FenceInfo> = FenceInfoCreator()
    }

    override fun toString(): String {
        return "FenceInfo{geometry=$geometry, id='$id', name='$name', description='$description', " +
                "applicationId='$applicationId'}"
    }

    class FenceInfoCreator : Parcelable.Creator<FenceInfo> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            // The class loader of FenceInfo is passed so the nested Geometry can be rebuilt from
            // the parcel.
            FenceInfo(readString(), readString(), readString(),
                readParcelable(FenceInfo::class.java.classLoader), readString()
            )
        }
        override fun newArray(size: Int): Array<FenceInfo?> = arrayOfNulls(size)
    }
}
