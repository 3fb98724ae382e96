package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.CountableFilterStore;
import au.com.melmeren.application.model.filter.CriterionKeys;
import au.com.melmeren.application.model.filter.impl.FenceFilter;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.net.engine.ContextLogger;
import au.com.melmeren.point.net.engine.Logger;
import au.com.melmeren.ruleEngine.model.filter.RuleFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The first child supplies the currently hit fences through its fence criterion. The order of the
 * children defines the required sequence. Passes when the hits follow that order and the crossed
 * share reaches thresholdPercent.
 */
public class SequenceFilter extends AbstractCrossingFilter {

    /**
     * The most recently crossed child, kept in memory only and not stored. A lone hit fence is
     * checked against it.
     */
    RuleFilter lastHitFilter = null;
    ContextLogger logger = null;

    /**
     * Keeps, in their original order, only the fences whose geometry matches a child.
     */
    protected LinkedHashSet<Fence> retainFencesWithFilters(LinkedHashSet<Fence> fences) {
        LinkedHashSet<Fence> result = new LinkedHashSet<Fence>();
        for (Iterator<Fence> iterator = fences.iterator(); iterator.hasNext(); ) {
            Fence fence = iterator.next();
            if (findFilterForFence(fence) != null)
                result.add(fence);

        }
        return result;
    }

    @Override
    protected boolean evaluateInternal(final Context context, final Date currentTime) {
        removeExpired(context, currentTime);

        if (context != null) {
            final CountableFilterStore storage = openStorage(context);
            loadCrossedFilters(context, storage);
            removeExpired(context, currentTime);
        }

        int totalFilters = filters.size();
        // With no children the filter never passes.
        if (totalFilters == 0) {
            return false;
        }

        Iterator<RuleFilter> ruleFilterIterator = filters.iterator();

        // Every child after the first must be a FenceFilter, or this returns false. The first is
        // also cast to FenceFilter below.
        RuleFilter firstFilter = ruleFilterIterator.next();
        while (ruleFilterIterator.hasNext()) {
            if (!(ruleFilterIterator.next() instanceof FenceFilter))
                return false;
        }

        if (context != null) {
            logger = new ContextLogger(context);
            logger.log("Checking SequenceFilter for all fences with size " + filters.size(), true, true);
        }

        LinkedHashSet<Fence> fences = getFencesFromFilter((FenceFilter) firstFilter);
        LinkedHashSet<Fence> hitFences = retainFencesWithFilters(fences);
        List<Fence> fenceArrayList = new ArrayList<Fence>(hitFences);

        // With no hit fence matching a child the filter does not pass.
        if (fenceArrayList.isEmpty()) {
            return false;
        }
        Fence firstFence = fenceArrayList.get(0);
        Fence lastFence = fenceArrayList.get(fenceArrayList.size() - 1);

        //Check if the hit fences are in a valid sequence or not
        if (!isValidSequence(hitFences, context, currentTime, hitFences.size(), firstFence, logger)) {

            if (logger != null)
                logger.log("Invalid Sequence of fences, Reset crossedFilters with size " + crossedFilters.size(), true, true);

            //Invalid sequence received, So clear all crossedfilters and record the crossingFence as lastCrossedFilter 
            clearCrossedFilters(context);
            // On a broken sequence all progress is dropped. The last hit fence is then recorded as
            // the new starting point.
            lastHitFilter = findFilterForFence(lastFence);

            if (lastHitFilter != null) {
                recordCrossing(context, openStorage(context), lastHitFilter, currentTime.getTime());

                if (logger != null)
                    logger.log("Invalid Sequence of fences, But add last hitFence in lastCrossedFilter " + lastHitFilter.getName(), true, true);

            }
            return false;
        } else {
            if (logger != null)
                logger.log("Valid Sequence of fences found", true, true);
        }

        //Start adding all the fences to crossedFilter if all fences are valid
        for (Iterator<Fence> hitFenceStructureIterator = hitFences.iterator(); hitFenceStructureIterator.hasNext(); ) {
            Fence fence = hitFenceStructureIterator.next();

            RuleFilter filter = findFilterForFence(fence);
            if (filter == null)
                return false;

            Boolean isEvaluated = filter.evaluate(context);

            if (isEvaluated) {
                recordCrossing(context, openStorage(context), filter, currentTime.getTime());
                lastHitFilter = filter;

                if (logger != null)
                    logger.log("Added filter to crossedFilters " + filter.getName(), true, true);

            }
        }

        //Check for thresholdpercentage conditions
        double crossedCount = crossedFilters.size();
        double filterCount = filters.size();

        double percentageCrossed = crossedCount / filterCount;
        double thresholdPercentageAsRatio = thresholdPercent / 100.0;

        // Example: 2 of 4 children crossed gives 0.5, which passes a threshold of 50.
        boolean crossed = percentageCrossed >= thresholdPercentageAsRatio;

        if (crossed) {
            if (logger != null)
                logger.log("percentageCrossed condition fulfilled with size " + crossedFilters.size(), true, true);

            clearCrossedFilters(context);
            // Resetting lastHitFilter lets the next sequence start from any fence.
            lastHitFilter = null;
        }

        return crossed;
    }

    //Find the filter for the given fence
    private FenceFilter findFilterForFence(Fence fence) {

        // Fences match children by geometry equality. Every child, the first included, is cast to
        // FenceFilter.
        FenceFilter fenceFilter;
        if (filters.size() == 0) {
            return null;
        }

        // Indices follow the set's iteration order. A plain HashSet passed to setFilters gives no
        // defined order.
        Object[] ruleFilters = filters.toArray();
        for (int i = 0; i < filters.size(); i++) {
            fenceFilter = (FenceFilter) ruleFilters[i];
            if (fenceFilter.getFence().getGeometry().equals(fence.getGeometry())) {
                return fenceFilter;
            }
        }
        return null;
    }


    /**
     * A single hit is valid when there is no previous hit, when it repeats the last fence, or when
     * it lies later in filter order. Several hits are valid when their indices never decrease.
     * With children A, B, C: last A then C is valid, and last C then A is not.
     */
    public boolean isValidSequence(LinkedHashSet<Fence> hitFences, Context context, Date currentTime, int size, Fence fence, Logger logger) {
        //A single hit fence is checked against the last crossed filter

        if (size == 1) {
            //If no last hitfilter found, So it will return true
            if (lastHitFilter == null) {
                return true;
            }

            //If lastFilter is not null, and single Filter is same as lastCrossing filter, than it is valid 
            if (((FenceFilter) lastHitFilter).getFence().getGeometry().equals(fence.getGeometry())) {

                // Repeating the last fence refreshes its crossing time, so it does not expire from
                // the window.
                recordCrossing(context, openStorage(context), lastHitFilter, currentTime.getTime());
                if (logger != null)
                    logger.log("lastCrossedFilter is same as Current hit Geometry", true, true);

                return true;
            }

            //Calculate the last index crossed and current index crossed
            int lastFilterIndex = indexOfFilter((FenceFilter) lastHitFilter);
            // An unmatched fence gives -1, which is never greater than a found index, so that case
            // counts as invalid.
            int currentFilterIndex = indexOfFilter(findFilterForFence(fence));

            boolean isValidSequence = false;
            if (lastFilterIndex < currentFilterIndex)
                isValidSequence = true;

            //if lastCrossed index is less than currentCrossed index than valid sequence other invalid sequence
            if (logger != null)
                logger.log("lastCrossedFilter and currentFence sequence check " + isValidSequence, true, true);

            return isValidSequence;
        }

        // Example: hits in order B, C pass; C, B fail. Two fences sharing a geometry give equal
        // indices, which pass.
        int index = 0;
        int lastIndex = -1;

        // For several hit fences, the filter indices must never decrease.
        for (Iterator<Fence> it = hitFences.iterator(); it.hasNext(); ) {
            Fence fnc = it.next();

            if (logger != null)
                logger.log("Checking Sequence for " + fnc.getName(), true, true);

            //Find current filter index
            index = indexOfFilter(findFilterForFence(fnc));
            if (index == -1) {
                return false;
            } else if (lastIndex > index) {     //If last crossed index is greater than currentcrossedindex, so it is invalid sequence
                return false;
            }

            //Holds current crossed index as lastIndex for next crossIndex
            lastIndex = index;
        }

        //If iterator reach here, so it means all fences in hitFences array is in valid sequence

        if (logger != null)
            logger.log("Valid sequence within hitGeometries ", true, true);

        return true;
    }


    public LinkedHashSet<Fence> getFencesFromFilter(FenceFilter filter) {
        // The first child's provider must be registered under the Fences key, otherwise
        // getCriterionProvider returns null. The cast of its criterion to Collection<Fence> is
        // unchecked.
        String key = CriterionKeys.Fences.toString();
        Collection<Fence> fencesPresentInFilter = (Collection<Fence>) filter.getCriterionProvider(key).getCriterion();
        LinkedHashSet<Fence> result = new LinkedHashSet<Fence>(fencesPresentInFilter);
        return result;
    }

    //find the crossing filter index in rulefilters saved in class
    private int indexOfFilter(FenceFilter fenceFilter) {

        FenceFilter filter;

        if (fenceFilter == null) {
            //return error code
            return -1;
        }
        if (filters.size() == 0) {
            //return error code
            return -1;
        }
        Object[] ruleFilters = filters.toArray();
        for (int i = 0; i < filters.size(); i++) {
            filter = (FenceFilter) ruleFilters[i];
            if (filter.getFence().getGeometry().equals(fenceFilter.getFence().getGeometry())) {
                return i;
            }
        }

        //return -1 if index is not present in filter
        return -1;
    }
}
