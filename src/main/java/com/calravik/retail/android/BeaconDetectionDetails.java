/*
 * An immutable parcelable record of a beacon sighting. The constructor stores five values, and
 * writeToParcel writes them in field order with the trigger type as its enum name. The Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon seen or lost by the AltBeacon monitor, sent to the app under "plot.NewBeaconDetection"
 * in the extra "beacon".
 */
public final class BeaconDetectionDetails implements Parcelable {
    public final TriggerType triggerType;
    public final double accuracy;
    public final String uuid;
    public final String major;
    public final String minor;

    public BeaconDetectionDetails(TriggerType triggerType, double accuracy, String uuid, String major, String minor) {
        this.triggerType = triggerType;
        this.accuracy = accuracy;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    BeaconDetectionDetails(Parcel in) {
        // Java evaluates the arguments left to right, so the reads follow the write order; valueOf
        // throws IllegalArgumentException if the stored name is not a TriggerType constant.
        this(TriggerType.valueOf(in.readString()), in.readDouble(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // triggerType must be non-null here, since name() is called on it; the strings may be
        // null.
        dest.writeString(triggerType.name());
        dest.writeDouble(accuracy);
        dest.writeString(uuid);
        dest.writeString(major);
        dest.writeString(minor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BeaconDetectionDetails> CREATOR =
            new Parcelable.Creator<BeaconDetectionDetails>() {
                @Override
                public BeaconDetectionDetails createFromParcel(Parcel in) {
                    return new BeaconDetectionDetails(in);
                }

                @Override
                public BeaconDetectionDetails[] newArray(int size) {
                    return new BeaconDetectionDetails[size];
                }
            };

    @Override
    public String toString() {
        return "BeaconDetectionDetails{" + triggerType + ", uuid=" + uuid + ", major=" + major
                + ", minor=" + minor + ", accuracy=" + accuracy + "}";
    }
}
