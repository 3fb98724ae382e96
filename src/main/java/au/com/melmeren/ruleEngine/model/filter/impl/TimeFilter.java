/*
 * Decides whether a moment falls inside a time-of-day window. evaluateInternal reads the hour,
 * minute and second of the supplied Date through a Calendar in the default time zone, wraps them
 * in a TimeOfDay and asks the configured TimeRange whether it contains that time. A filter with no
 * range accepts every moment. Equality and hashing extend the superclass's with the range.
 */
package au.com.melmeren.ruleEngine.model.filter.impl;

import android.content.Context;

import au.com.melmeren.ruleEngine.model.filter.DateFilter;
import au.com.melmeren.schedule.model.range.TimeRange;
import au.com.melmeren.schedule.model.value.TimeOfDay;
import au.com.melmeren.util.HashUtil;

import java.util.Calendar;
import java.util.Date;

public final class TimeFilter extends DateFilter {
  /**
   * Reused across calls; setTime overwrites its fields on each evaluation, and transient keeps it
   * out of Java serialization.
   */
  private transient Calendar calendar = Calendar.getInstance();
  private TimeRange range;

  public TimeRange getRange() {
    return range;
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } else if(!(o instanceof TimeFilter)) {
      return (false);
    }
    if(!super.equals(o)) {
      return false;
    }
    TimeFilter i = (TimeFilter) o;
    if(range != null ? !range.equals(i.range) : i.range != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (range != null ? HashUtil.hashOf(range) : 0);
    return result;
  }

  public void setRange(TimeRange range) {
    this.range = range;
  }

  @Override
  public boolean evaluateInternal(Context context, Date dateTime) {
    if(range == null) {
      return true;
    }

    // Example: with a range starting 09:00:00 and a duration of 3600 seconds, the bounds are 32400
    // and 36000 inclusive, so 10:00:00 matches and 10:00:01 does not.
    calendar.setTime(dateTime);
    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    int seconds = calendar.get(Calendar.SECOND);
    TimeOfDay suppliedTime = new TimeOfDay(hours, minutes, seconds);

    return range.contains(suppliedTime);
  }

  @Override
  public String getCriterionProviderKey() {
    return "Time";
  }
}
