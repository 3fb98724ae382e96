package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.ruleEngine.model.filter.RuleFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.FilterGroup;
import au.com.melmeren.ruleEngine.model.filter.impl.TimeFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.TimeRangeFilter;
import au.com.melmeren.ruleEngine.model.rule.Rule;
import au.com.melmeren.schedule.model.range.DayRange;
import au.com.melmeren.schedule.model.range.TimeRange;
import au.com.melmeren.schedule.model.value.CalendarDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks the next time at which the set of active fences is expected to change, based on the
 * rules' date and time filters and the zones' transition timestamps.
 */
class FencesChangeTimestamp {

    // marks that no change of the fences set is expected
    private static final long FENCES_SET_CHANGE_NOT_EXPECTED = Long.MAX_VALUE - 1;

    // the next time the set of fences is expected to change
    private long changeTimestamp = Long.MAX_VALUE;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    private Context context;
    private static FencesChangeTimestamp instance;

    private FencesChangeTimestamp(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    static FencesChangeTimestamp getInstance(Context context) {
        if (instance == null) {
            instance = new FencesChangeTimestamp(context);
        }
        return instance;
    }

    /**
     * Returns the calendar day of currentTimeMillis with the range's start hour, minute and second.
     * Milliseconds are kept from currentTimeMillis, so 14:20:05.300 with a start of 09:00:00 gives
     * 09:00:00.300 on the same day.
     */
    private Calendar startCalendar(TimeRange range, long currentTimeMillis) {
        Calendar dt = Calendar.getInstance();
        dt.setTimeInMillis(currentTimeMillis);
        dt.set(Calendar.HOUR_OF_DAY, range.getStart().getHours());
        dt.set(Calendar.MINUTE, range.getStart().getMinutes());
        dt.set(Calendar.SECOND, range.getStart().getSeconds());
        return dt;
    }

    /**
     * Same as startCalendar but one day later, so a start that has already passed today still
     * gives a future candidate.
     */
    private Calendar nextDayStartCalendar(TimeRange range, long currentTimeMillis) {
        Calendar dt = Calendar.getInstance();
        dt.setTimeInMillis(currentTimeMillis);
        dt.set(Calendar.HOUR_OF_DAY, range.getStart().getHours());
        dt.set(Calendar.MINUTE, range.getStart().getMinutes());
        dt.set(Calendar.SECOND, range.getStart().getSeconds());
        dt.add(Calendar.DAY_OF_MONTH, 1);
        return dt;
    }

    /**
     * End time on the day of currentTimeMillis. A range ending before it starts lands earlier than
     * its start on that day.
     */
    private Calendar endCalendar(TimeRange range, long currentTimeMillis) {
        Calendar dt = Calendar.getInstance();
        dt.setTimeInMillis(currentTimeMillis);
        dt.set(Calendar.HOUR_OF_DAY, range.getEndTime().getHours());
        dt.set(Calendar.MINUTE, range.getEndTime().getMinutes());
        dt.set(Calendar.SECOND, range.getEndTime().getSeconds());
        return dt;
    }

    /**
     * Local midnight of the range's first day. The month is lowered by one because Calendar months
     * are zero-based, so month 3 becomes Calendar value 2 (March).
     */
    private Calendar startDateCalendar(DayRange range) {
        Calendar dt = Calendar.getInstance();
        CalendarDate date = range.getStart();
        dt.set(date.getYear(), date.getMonth() - 1, date.getDay(), 0, 0, 0);
        return dt;
    }

    /**
     * Checks whether date stored by changeTimestamp variable exceeds the current system time.
     * If it does, the timestamp is re-evaluated.
     * On first access the old value of the changeTimestamp is invalid so its value is recalculated
     *
     * @param currentTime - time to evaluate timestamp against
     * @return whether changeTimestamp has expired
     */
    boolean isChangeTimestampExpired(long currentTime) {
        boolean result = false;
        // Long.MAX_VALUE means "not evaluated yet". FENCES_SET_CHANGE_NOT_EXPECTED (MAX_VALUE - 1)
        // means "never changes". These two values must stay distinct.
        if (changeTimestamp == Long.MAX_VALUE) {
            // 'First time' situation: the timestamp is not evaluated yet, so any time counts as expired.
            // It forces immediate check for required changes of fences set in memory.
            SdkLogger.log("TT isFencesSetChangeTimestampExpired(): not currently evaluated", context,
                    false, false);

            result = true;
            this.evaluateTimestamp(currentTime);

        } else if (changeTimestamp == FENCES_SET_CHANGE_NOT_EXPECTED) {
            // When fencesSetChangeTimestamp was set to FENCES_SET_CHANGE_NOT_EXPECTED value
            // it cannot expire and
            // it never needs to reevaluate again.
            SdkLogger.log("TT isFencesSetChangeTimestampExpired(): not expired yet", context,
                    false, false);

            result = false;

        } else if ((changeTimestamp > 0) && (currentTime > changeTimestamp)) {
            SdkLogger.log("TT isFencesSetChangeTimestampExpired(): has been expired", context,
                    false, false);

            this.evaluateTimestamp(currentTime);
            result = true;
        }
        SdkLogger.log("TT isFencesSetChangeTimestampExpired(): " + result + " > " + new Date(changeTimestamp),
                context, false, false);

        return result;
    }

    /**
     * Last whole second (23:59:59 local) of the range's end day.
     */
    private Calendar endDateCalendar(DayRange range) {
        Calendar dt = Calendar.getInstance();
        CalendarDate date = range.getEndDate();
        dt.set(date.getYear(), date.getMonth() - 1, date.getDay(), 23, 59, 59);
        return dt;
    }

    /**
     * Flattens nested composite filters into two lists. Filters of any other type add nothing.
     */
    private void collectRanges(RuleFilter filter, ArrayList<DayRange> dayRanges, ArrayList<TimeRange> timeRanges) {
        if (filter instanceof FilterGroup) {
            for (RuleFilter subFilter : ((FilterGroup) filter).getFilters()) {
                collectRanges(subFilter, dayRanges, timeRanges);
            }
        } else if (filter instanceof TimeRangeFilter) {
            dayRanges.add(((TimeRangeFilter) filter).getRange());
        } else if (filter instanceof TimeFilter) {
            timeRanges.add(((TimeFilter) filter).getRange());
        }
    }
    // Calculate the soonest time at which the filter's state may change from the current state
    private long nextChangeTimestamp(long currentTime, RuleFilter filter) {
        ArrayList<DayRange> dayRanges = new ArrayList<>();
        ArrayList<TimeRange> timeRanges = new ArrayList<>();
        collectRanges(filter, dayRanges, timeRanges);

        ArrayList<Calendar> candidates = new ArrayList<>();

        // Time ranges drive the candidates whenever any exist, and date ranges then prune them. The
        // date ranges' own boundaries are added in every case. With neither, no candidates are
        // found and the result is FENCES_SET_CHANGE_NOT_EXPECTED.
        if (dayRanges.isEmpty() || !timeRanges.isEmpty()) {
            for (TimeRange timeRange : timeRanges) {
                Calendar now = Calendar.getInstance();
                now.setTime(new Date(currentTime));

                Calendar startCal = startCalendar(timeRange, currentTime);
                Calendar endCal = endCalendar(timeRange, currentTime);
                Calendar nextDayStartCal = nextDayStartCalendar(timeRange, currentTime);

                // Only instants after now can be the next change.
                if (startCal.after(now)) {
                    candidates.add(startCal);
                }
                if (endCal.after(now)) {
                    candidates.add(endCal);
                }
                if (nextDayStartCal.after(now)) {
                    candidates.add(nextDayStartCal);
                }
            }

            // Prune any timestamps outside of day ranges
            if (!dayRanges.isEmpty()) {
                // Drops time boundaries that fall on days outside every date range, because the
                // rule is inactive on those days.
                Iterator<Calendar> iterator = candidates.iterator();

                while (iterator.hasNext()) {
                    Calendar cal = iterator.next();

                    boolean inRange = false;
                    for (DayRange dayRange : dayRanges) {
                        if (dayRange.contains(cal.getTime())) {
                            inRange = true;
                            break;
                        }
                    }

                    if (!inRange) {
                        iterator.remove();
                    }
                }
            }
        }
        // Date boundaries always count, so a range beginning on a later day is re-evaluated then.
        for (DayRange dayRange : dayRanges) {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date(currentTime));

            Calendar startDateCal = startDateCalendar(dayRange);
            Calendar endDateCal = endDateCalendar(dayRange);

            if (startDateCal.after(now)) {
                candidates.add(startDateCal);
            }
            if (endDateCal.after(now)) {
                candidates.add(endDateCal);
            }
        }

        // Starts from "nothing found". earliestTimestamp ignores any candidate at or before
        // currentTime.
        long newChangeTimestamp = Long.MAX_VALUE;
        for (Calendar cal : candidates) {
                newChangeTimestamp = earliestTimestamp(currentTime, newChangeTimestamp, cal.getTimeInMillis());
        }
        // Mapped so the caller does not read the result as "not evaluated".
        if (newChangeTimestamp == Long.MAX_VALUE)
            newChangeTimestamp = FENCES_SET_CHANGE_NOT_EXPECTED;
        return newChangeTimestamp;
    }

    /**
     * The next getInstance builds a fresh object whose timestamp is "not evaluated".
     */
    void clearInstance() {
        instance = null;
    }

    /**
     * Returns the earlier of the two future timestamps. With currentTime 100, left 90 and right
     * 150, the result is 150. If both are at or before 100, the result is Long.MAX_VALUE.
     */
    private long earliestTimestamp(long currentTime, long leftTimestamp, long rightTimestamp) {
        long tmpLeftTimestamp = leftTimestamp;
        long tmpRightTimestamp = rightTimestamp;
        // Convert all timestamps that equal or precede currentTime to Long.MAX_VALUE
        if (tmpLeftTimestamp <= currentTime) tmpLeftTimestamp = Long.MAX_VALUE;
        if (tmpRightTimestamp <= currentTime) tmpRightTimestamp = Long.MAX_VALUE;

        return Math.min(tmpLeftTimestamp, tmpRightTimestamp);
    }

    void evaluateTimestamp(long currentTime) {
        // Resetting first lets the minimum build up from "nothing". If there are no rules and no
        // zones it stays MAX_VALUE, so the next check re-evaluates.
        changeTimestamp = Long.MAX_VALUE;

        // Aim to take the next expected change of the whole set of fences
        for (Rule rule : GeoZoneEngine.Companion.getInstance(context).getRules()) {
            // Calculate the next change timestamp based on the rule's filter. The next change
            // is a change in a filter state (from true to false, or vice versa).
            long ruleNextChangeTimestamp = nextChangeTimestamp(currentTime, rule.getFilter());

            changeTimestamp = earliestTimestamp(currentTime, changeTimestamp, ruleNextChangeTimestamp);
        }

        // Include the Mrt zones' next transition timestamps

        for (Map.Entry<String, Long> entry : GeoZoneEngine.Companion.getInstance(context).getMrtZones().entrySet()) {
            // Zone values are treated as absolute epoch milliseconds, and past values are ignored.
            long currentZoneNextTransitionTimeStamp = entry.getValue();
            changeTimestamp = earliestTimestamp(currentTime, changeTimestamp, currentZoneNextTransitionTimeStamp);
        }

        Calendar tmpCalendar = Calendar.getInstance();
        tmpCalendar.setTimeInMillis(changeTimestamp);

        SdkLogger.log("TT evaluateFencesChangeSetTimestamp(): result: " +
                (changeTimestamp == FENCES_SET_CHANGE_NOT_EXPECTED ? "FENCES_SET_CHANGE_NOT_EXPECTED" :
                        (changeTimestamp == Long.MAX_VALUE ? "FENCES_SET_CHANGE_NOT_EVALUATED" :
                                (changeTimestamp > 0 ? dateFormat.format(tmpCalendar.getTime()) : "")))
                , context, false, false);

    }

    /**
     * Forces re-evaluation on the next isChangeTimestampExpired call.
     */
    void resetTimestamp() {
        changeTimestamp = Long.MAX_VALUE;
    }

}
