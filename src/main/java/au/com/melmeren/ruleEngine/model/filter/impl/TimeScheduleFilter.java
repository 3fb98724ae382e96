/*
 * Passes when the provided time falls in a DateRange schedule, or always when no schedule is set.
 */
package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.ruleEngine.model.filter.DateFilter;
import au.com.melmeren.schedule.model.range.DateRange;
import au.com.melmeren.util.HashUtil;

import java.util.Date;

public final class TimeScheduleFilter extends DateFilter {
    private DateRange schedule;

    public DateRange getSchedule() {
        return schedule;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeScheduleFilter)) return false;
        if (!super.equals(o)) return false;

        TimeScheduleFilter that = (TimeScheduleFilter) o;

        // The schedule is compared through EqualityUtils, on top of the name, description and last
        // result from RuleFilter; hashCode uses the same fields.
        if (schedule != null ? !EqualityUtils.areEqual(schedule, that.getSchedule()) : that.schedule != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (schedule != null ? HashUtil.hashOf(schedule) : 0);
        return result;
    }

    public void setSchedule(DateRange schedule) {
        this.schedule = schedule;
    }

    @Override
    protected boolean evaluateInternal(Context context, Date currentTime) {

        // A null schedule means no restriction; otherwise DateRange.contains decides.
        return schedule == null || schedule.contains(currentTime);
    }

    @Override
    public String getCriterionProviderKey() {
        // With the "Time" key the provider must supply a Date, and an equal time reuses the
        // previous result.
        return "Time";
    }
}
