/*
 * Passes when the provided bearing lies in the clockwise arc from startBearing to endBearing;
 * negative bearings always fail.
 */
package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.ruleEngine.model.filter.CriterionFilter;

public class BearingFilter extends CriterionFilter<Double> {

    private double startBearing;
    private double endBearing;

    public void setStartBearing(double value) { this.startBearing = value; }

    public void setEndBearing(double value) { this.endBearing = value; }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || BearingFilter.class != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BearingFilter that = (BearingFilter) o;

        if (Double.compare(that.startBearing, startBearing) != 0) return false;
        if (Double.compare(that.endBearing, endBearing) != 0) return false;

        return true;
    }

    @Override
    protected boolean evaluateInternal(Context context, Double criterion) {

        if (criterion < 0) {
            return false;
        }

        return isAngleWithin(criterion, startBearing, endBearing);
    }

    // The angle lies between start and end (clockwise) when it is closer to end than to start
    private boolean isAngleWithin(double degree, double start, double end) {
        // For inputs from 0 to 360 both deltas end up in that range. Example: start 350, end 10
        // and bearing 0 give deltaA 350 and deltaB 10, so the bearing passes; bearing 20 gives 330
        // and 350, so it fails. The end is included and the start excluded, and equal start and
        // end never pass.
        double deltaA = start - degree;
        double deltaB = end - degree;
        if (deltaB < 0) deltaB += 360;
        if (deltaA < 0) deltaA += 360;

        return (deltaB < deltaA);
    }
    
    @Override
    public String getCriterionProviderKey() {
        return "Bearing";
    }
}
