/*
 * Criterion that passes when its beacon shows up in the current sensor readings within the
 * configured proximity. It reports the Beacons criterion-provider key. compareTo orders by the id
 * of the beacon or, for a FenceFilter, of the fence, so both filter kinds share one ordering; any
 * other object compares as 0. equals requires equal base ids and equal beacons, and hashCode uses
 * only the beacon.
 */
package au.com.melmeren.application.model.filter.impl;

import android.content.Context;

import au.com.melmeren.application.model.Proximity;
import au.com.melmeren.application.model.filter.CriterionKeys;
import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.application.model.indoor.BeaconSensorReading;
import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.model.Status;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.ruleEngine.model.filter.Criterion;
import au.com.melmeren.ruleEngine.model.filter.CriterionFilter;
import au.com.melmeren.util.HashUtil;

import java.io.Serializable;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class BeaconFilter extends CriterionFilter<Set<BeaconSensorReading>> implements Criterion, Comparable, Serializable
{
    @Getter
    @Setter
    private Beacon beacon;

    @Getter
    @Setter
    private Proximity proximity;

    private Status state = Status.ACTIVE; //Not in use for now

    @Override
    public int compareTo(Object o)
    {
        if(o instanceof BeaconFilter)
        {
            // Both beacons and their ids must be non-null, or this throws NullPointerException.
            return this.getBeacon().getID().compareTo(((BeaconFilter) o).getBeacon().getID());
        }
        else if(o instanceof FenceFilter)
        {
            return this.getBeacon().getID().compareTo(((FenceFilter) o).getFence().getID());
        }
        return 0;
    }

    @Override
    public ISpatialObject getSpatialObject()
    {
        return beacon;
    }

    @Override
    public boolean evaluateInternal(Context context, Set<BeaconSensorReading> beaconsInRange)
    {
        boolean result = false;
        for(BeaconSensorReading beaconSensorReading : beaconsInRange)
        {
            if(beaconSensorReading.getBeacon().equals(beacon))
            {
                // A reading with no proximity matches whatever the configured proximity is.
                // Otherwise enum ordinals are compared: a filter whose proximity has ordinal 1
                // accepts readings with ordinal 0 or 1.
                if(beaconSensorReading.getProximity() == null)
                {
                    result = true;
                    break;
                }
                else if(beaconSensorReading.getProximity().ordinal() <= proximity.ordinal())
                {
                    result = true;
                    break;
                }
            }
        }
        // False for an empty set; the loop stops at the first matching reading.
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof BeaconFilter)) {
            return false;
        }

        BeaconFilter that = (BeaconFilter) o;

        // The other filter's id must be non-null. Filters with the same beacon but different ids
        // are unequal.
        if(!that.getId().equals(getId())) {
            return false;
        }
        return beacon != null ? EqualityUtils.areEqual(beacon, that.beacon) : that.beacon == null;
    }

    @Override
    public int hashCode() {
        // Hashing only the beacon keeps equal filters hashing alike; filters with different ids
        // but the same beacon collide, yet stay unequal.
        return beacon != null ? HashUtil.hashOf(beacon) : 0;
    }

    @Override
    public String getCriterionProviderKey()
    {
        return CriterionKeys.Beacons.toString();
    }
}
