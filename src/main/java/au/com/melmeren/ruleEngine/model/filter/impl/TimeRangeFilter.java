/*
 * Passes when the provided time falls in a DayRange, or always when no range is set.
 */
package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.ruleEngine.model.filter.DateFilter;
import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.schedule.model.range.DayRange;
import au.com.melmeren.util.HashUtil;

import java.util.Date;

public final class TimeRangeFilter extends DateFilter {

    private DayRange range;

    public DayRange getRange() {
        return range;
    }

    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeRangeFilter)) return false;
        if (!super.equals(o)) return false;

        TimeRangeFilter that = (TimeRangeFilter) o;

        // The range is compared through EqualityUtils and hashed through HashUtil, on top of the
        // RuleFilter fields.
        if (range != null ? !EqualityUtils.areEqual(range, that.getRange()) : that.getRange() != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (range != null ? HashUtil.hashOf(range) : 0);
        return result;
    }

    public void setRange(DayRange range) {
        this.range = range;
    }

    @Override
    protected boolean evaluateInternal(Context context, Date currentTime) {

        // A null range means no restriction; otherwise DayRange.contains alone decides.
        return range == null || range.contains(currentTime);
    }

    @Override
    public String getCriterionProviderKey() {
        // The "Time" key means the provider must supply a Date.
        return "Time";
    }
}
