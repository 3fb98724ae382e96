package au.com.melmeren.application.model.indoor;

import au.com.melmeren.application.model.Proximity;

/**
 * One detection of a beacon, with the proximity at which it was seen. The proximity may be null
 * when the scanner could not estimate it.
 */
public final class BeaconSensorReading {
    private final Beacon beacon;
    private final Proximity proximity;

    public BeaconSensorReading(Beacon beacon, Proximity proximity) {
        this.beacon = beacon;
        this.proximity = proximity;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public Proximity getProximity() {
        return proximity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconSensorReading)) return false;
        BeaconSensorReading that = (BeaconSensorReading) o;
        if (beacon != null ? !beacon.equals(that.beacon) : that.beacon != null) return false;
        return proximity == that.proximity;
    }

    @Override
    public int hashCode() {
        int result = beacon != null ? beacon.hashCode() : 0;
        result = 31 * result + (proximity != null ? proximity.hashCode() : 0);
        return result;
    }
}
