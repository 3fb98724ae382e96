/*
 * Passes once enough children have passed within the window, counting crossings restored from
 * storage. After a pass it clears all crossings so counting starts over.
 */
package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.CountableFilterStore;
import au.com.melmeren.ruleEngine.model.filter.RuleFilter;

import java.util.Date;

public class CrossingFilter extends AbstractCrossingFilter {

    @Override
    protected boolean evaluateInternal(final Context context, final Date currentTime) {
        // Expired crossings are removed before and again after the stored ones are loaded, so only
        // crossings inside the window are counted with the new ones.
        removeExpired(context, currentTime);

        if(context != null){
            final CountableFilterStore storage = openStorage(context);
            loadCrossedFilters(context, storage);
            removeExpired(context, currentTime);
        }

        for (RuleFilter ruleFilter : filters) {

            // Every child is evaluated each time; a child that passes again gets its crossing time
            // refreshed.
            if (ruleFilter.evaluate(context)) {
                final CountableFilterStore storage = openStorage(context);
                recordCrossing(context, storage, ruleFilter, currentTime.getTime());
            }

        }

        double crossedCount = crossedFilters.size();
        double filterCount = filters.size();

        // Example: 3 of 4 children crossed with a threshold of 75 gives 0.75 >= 0.75, a pass. With
        // no children the ratio is NaN and the comparison is false.
        double percentageCrossed = crossedCount / filterCount;
        double thresholdPercentageAsRatio = thresholdPercent / 100.0;

        boolean crossed = percentageCrossed >= thresholdPercentageAsRatio;

        if (crossed) {
            clearCrossedFilters(context);
        }

        return crossed;
    }
}
