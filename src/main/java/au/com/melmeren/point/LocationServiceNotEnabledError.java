/*
 * Defines the error reported when location services are off. It carries a reason text and a fatal
 * flag, and can be passed between Android components through a Parcel. writeToParcel writes the
 * reason and then the flag as an int. The private Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package au.com.melmeren.point;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.point.net.engine.BDError;

public class LocationServiceNotEnabledError extends BDError {
    /**
     * Default reason. The one-argument constructor keeps it and the two-argument constructor
     * replaces it.
     */
    private String reason = "Location services must be enabled to provide full functionality. Please enable both GPS and network location.";

    private boolean isFatal;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public boolean isFatal() {
        return isFatal;
    }

    @Override
    public int getErrorCode() {
        return ERROR_CODE_LOCATION_SERVICE_NOT_ENABLED;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.reason);
        // The boolean is written as 1 or 0, and the reading side treats only 1 as true.
        dest.writeInt(this.isFatal ? 1 : 0);
    }

    public LocationServiceNotEnabledError(boolean isFatal) {
        this.isFatal = isFatal;
    }
    public LocationServiceNotEnabledError(String reason, boolean isFatal) {
        this.reason = reason;
        this.isFatal = isFatal;
    }

    /**
     * Fields must be read in the order writeToParcel wrote them, or the string and the int would
     * be mixed up.
     */
    private LocationServiceNotEnabledError(Parcel in) {
        this.reason = in.readString();
        this.isFatal = in.readInt() == 1;
    }

    public static final Parcelable.Creator<LocationServiceNotEnabledError> CREATOR = new Parcelable.Creator<LocationServiceNotEnabledError>() {
        public LocationServiceNotEnabledError createFromParcel(Parcel source) {
            return new LocationServiceNotEnabledError(source);
        }

        public LocationServiceNotEnabledError[] newArray(int size) {
            return new LocationServiceNotEnabledError[size];
        }
    };
}
