/*
 * Shared state for filters that count how many child filters have passed within a time window.
 * Each pass is kept in memory as a child mapped to its time in milliseconds and, when a context is
 * given, mirrored to a CountableFilterStore under this filter's id and the child's id. The
 * subclasses shown drop expired entries, reload stored ones, record new passes and compare the
 * share of children crossed with the threshold. The lock serialises changes to the crossing map.
 */
package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.ruleEngine.model.filter.CriterionFilter;
import au.com.melmeren.ruleEngine.model.filter.RuleFilter;
import au.com.melmeren.CountableFilterStore;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public abstract class AbstractCrossingFilter extends CriterionFilter<Date> implements Cloneable {

    /**
     * Given as a percentage; subclasses divide it by 100 before comparing it with the crossed
     * share.
     */
    protected double thresholdPercent;
    protected long windowSeconds;
    /**
     * Insertion-ordered, so iteration follows the order in which children were added.
     */
    protected HashSet<RuleFilter> filters = new LinkedHashSet<RuleFilter>();
    protected volatile Map<RuleFilter, Long> crossedFilters = new LinkedHashMap<RuleFilter, Long>();
    private final Object lock = new Object();

    /**
     * Copies stored crossings of current children into memory, and recordCrossing writes each one back to storage.
     * Nothing happens when the store holds nothing for this id.
     */
    protected void loadCrossedFilters(final Context context, final CountableFilterStore storage) {
        if (getId() == null) {
            return;
        }

        // Stored entries map child ids to crossing times in milliseconds.
        Map<String,Long> crossedFilterIdsAndTimes = storage.getCounts(getId());

        if (crossedFilterIdsAndTimes == null) {
            return;
        }

        for ( Map.Entry<String, Long> entry : crossedFilterIdsAndTimes.entrySet() ) {
            // Stored ids that match no current child are skipped.
            final RuleFilter filter = findFilterById(entry.getKey());
            if (filter != null) {
                recordCrossing(context, storage, filter, entry.getValue());
            }
        }
    }

    
    public double getThresholdPercent() {
        return thresholdPercent;
    }

    public long getWindowSeconds() {
        return windowSeconds;
    }

    @Override
    public Object clone() {
        // The copy is always a CrossingFilter, whatever this object's class. It shares the child
        // filters through a new set but gets no id, crossings or criterion provider, so a provider
        // must be set on it before it is evaluated.
        CrossingFilter clone = new CrossingFilter();
        HashSet<RuleFilter> ruleFilters = new LinkedHashSet<RuleFilter>(filters);


        clone.setFilters(ruleFilters);
        clone.setThresholdPercent(getThresholdPercent());
        clone.setWindowSeconds(getWindowSeconds());
        clone.setDescription(getDescription());
        clone.setName(getName());

        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractCrossingFilter)) return false;
        if (!super.equals(o)) return false;

        AbstractCrossingFilter that = (AbstractCrossingFilter) o;

        if (Double.compare(that.thresholdPercent, thresholdPercent) != 0) return false;
        if (windowSeconds != that.windowSeconds) return false;
        // Crossing state and id are left out, so filters with the same settings and children are
        // equal whatever has crossed.
        if (filters != null ? !filters.equals(that.filters) : that.filters != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(thresholdPercent);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (windowSeconds ^ (windowSeconds >>> 32));
        result = 31 * result + (filters != null ? filters.hashCode() : 0);
        return result;
    }

    @Override
    public String getCriterionProviderKey() {
        // Every crossing filter reads the time. Because CriterionFilter skips the check when the
        // time equals the last one, two evaluations at the same instant both return the first
        // result.
        return "Time";
    }

    @Override
    protected abstract boolean evaluateInternal(Context context, Date criterion);

    protected void clearCrossedFilters(final Context context) {
        synchronized (lock) {
            // Without a context only the in-memory crossings are cleared; the stored ones stay.
            if (context != null) {
                final CountableFilterStore storage = openStorage(context);
                storage.clearCounts(getId());
            }
            crossedFilters.clear();
        }
    }

    protected void removeExpired(final Context context, final Date timestamp) {

        if (crossedFilters == null || crossedFilters.isEmpty()) {
            return;
        }

        if (getId() == null) {
            return;
        }

        synchronized (lock) {
            final Iterator<Map.Entry<RuleFilter, Long>> crossedFilterIterator = crossedFilters.entrySet().iterator();

            while (crossedFilterIterator.hasNext()) {
                Map.Entry<RuleFilter, Long> entry = crossedFilterIterator.next();

                long crossingTimestamp = entry.getValue();

                // Integer division truncates. With a 60 second window, a crossing at 1000 ms is
                // removed at 61000 ms (age 60) but kept at 60999 ms (age 59).
                long ageSeconds = (timestamp.getTime() - crossingTimestamp) / 1000;

                if (ageSeconds >= windowSeconds) {
                    crossedFilterIterator.remove();

                    if (context != null) {
                        final CountableFilterStore storage = openStorage(context);
                        storage.removeCount(getId(), entry.getKey().getId());
                    }
                }
            }
        }
    }

    protected void recordCrossing(final Context context, final CountableFilterStore storage, final RuleFilter filter, long timestamp) {
        synchronized (lock) {
            // Storage is written only when both a context and a store are given; memory is always
            // updated.
            if (context != null && storage != null) {
                storage.putCount(getId(), filter.getId(), timestamp);
            }

            // Keys use the children's equals, so recording a child again replaces its earlier time
            // and the child still counts once.
            crossedFilters.put(filter, timestamp);
        }
    }

    public void setThresholdPercent(double thresholdPercent) {
        this.thresholdPercent = thresholdPercent;
    }

    public void setWindowSeconds(long windowSeconds) {
        this.windowSeconds = windowSeconds;
    }

    /**
     * The wire name of the window: crossings time out after this many seconds.
     */
    public void setTimeOutSeconds(long timeOutSeconds) {
        setWindowSeconds(timeOutSeconds);
    }

    /**
     * The wire name of the threshold: the percentage of children that must have crossed.
     */
    public void setPercentage(double percentage) {
        setThresholdPercent(percentage);
    }

    public HashSet<RuleFilter> getFilters() {
        return filters;
    }

    public void setFilters(HashSet<RuleFilter> filters) {
        this.filters = filters;
    }

    protected RuleFilter findFilterById(final String id) {
        for (RuleFilter filterToCompare : filters) {
            // Linear scan that returns the first child with that id, generating ids for children
            // that lack one.
            if (filterToCompare.getId().equals(id)) {
                return filterToCompare;
            }
        }

        return null;
    }

    protected CountableFilterStore openStorage(final Context context) {
        if (context != null) {
            // Each call creates a new store; with no context callers get null and skip
            // persistence.
            return new CountableFilterStore(context);
        } else {
            return null;
        }
    }
}
