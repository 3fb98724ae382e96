/*
 * Criterion that passes when its fence is among the fences currently in range. It reports the
 * Fences criterion-provider key. Ordering uses fence ids and, against a BeaconFilter, the beacon's
 * id, so both kinds sort together; any other object compares as 0. Equality and hashing depend
 * only on the fence.
 */
package au.com.melmeren.application.model.filter.impl;

import android.content.Context;

import au.com.melmeren.application.model.filter.CriterionKeys;
import au.com.melmeren.application.model.geo.Fence;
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

public class FenceFilter extends CriterionFilter<Set<Fence>> implements Criterion, Comparable, Serializable
{
    @Getter
    @Setter
    private Fence fence;

    private Status state = Status.ACTIVE; //Not in use for now

    @Override
    public int compareTo(Object o)
    {
        if(o instanceof FenceFilter)
        {
            // Both fences and their ids must be non-null, or this throws NullPointerException.
            return this.getFence().getID().compareTo(((FenceFilter) o).getFence().getID());
        }
        else if(o instanceof BeaconFilter)
        {
            return this.getFence().getID().compareTo(((BeaconFilter) o).getBeacon().getID());
        }
        return 0;
    }

    @Override
    public ISpatialObject getSpatialObject()
    {
        return fence;
    }

    @Override
    public boolean evaluateInternal(Context context, Set<Fence> zonesInRange)
    {
        boolean result = false;
        for(Fence fence : zonesInRange)
        {
            // Uses Fence.equals on each fence in range. It returns false for an empty set and
            // stops at the first match.
            if(fence.equals(this.fence))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof FenceFilter)) {
            return false;
        }

        FenceFilter that = (FenceFilter) o;

        // No id check here, unlike BeaconFilter, so two filters with different ids but equal
        // fences are equal. That matches the fence-only hash below.
        return fence != null ? EqualityUtils.areEqual(fence, that.fence) : that.fence == null;
    }

    @Override
    public int hashCode() {
        // A null fence hashes to 0, consistent with two null-fence filters being equal.
        return fence != null ? HashUtil.hashOf(fence) : 0;
    }

    @Override
    public String getCriterionProviderKey()
    {
        return CriterionKeys.Fences.toString();
    }
}
