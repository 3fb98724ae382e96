/*
 * Passes when the provided speed lies within the inclusive range from minimum to maximum.
 */
package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.ruleEngine.model.filter.CriterionFilter;

public class SpeedFilter extends CriterionFilter<Double> {

    private double maximum;
    private double minimum;

    public void setMaximum(double value) {
        this.maximum = value;
    }

    public void setMinimum(double value) {
        this.minimum = value;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SpeedFilter.class != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SpeedFilter that = (SpeedFilter) o;

        // Bounds are compared with Double.compare, on top of the name, description and last result
        // from RuleFilter.
        if (Double.compare(that.minimum, minimum) != 0) return false;
        if (Double.compare(that.maximum, maximum) != 0) return false;

        return true;
    }

    @Override
    protected boolean evaluateInternal(Context context, Double criterion) {
        // Negative speeds fail regardless of the range.
        if (criterion < 0) {
            return false;
        }
        // Both bounds are inclusive: with minimum 0 and maximum 10, a speed of 10 passes and 10.5
        // fails. A minimum above the maximum never passes.
        return criterion >= minimum && criterion <= maximum;
    }

    @Override
    public String getCriterionProviderKey() {
        return "Speed";
    }

}
