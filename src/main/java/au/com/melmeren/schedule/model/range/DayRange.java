/*
 * Models a run of whole calendar days as a start CalendarDate and an Integer count of days. The
 * range covers the start day and the following count minus one days. contains checks inclusive
 * bounds against that last day. Dates are first converted to the local calendar day.
 */
package au.com.melmeren.schedule.model.range;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.range.Range;
import au.com.melmeren.schedule.model.value.CalendarDate;

import java.util.Date;

/**
 * Represent a range of calendar days.
 *
 */
@BeanProperty.Properties({
    @BeanProperty.Property(name = "start", type = CalendarDate.class),
    @BeanProperty.Property(name = "interval", type = Integer.class)
})
public final class DayRange extends Range<CalendarDate, Integer> {
  public DayRange() {
    super(new CalendarDate(), 1);
  }

  public boolean contains(CalendarDate date) {
    // Both bounds are inclusive.
    return date.isOnOrAfter(getStart()) && date.isOnOrBefore(getEndDate());
  }

  public boolean contains(Date date) {
    // The Date becomes a local-time-zone CalendarDate, so its time of day is ignored.
    return contains(new CalendarDate(date));
  }

  public CalendarDate getEndDate() {
    // Example: start 1/2/2013 with an interval of 3 gives an end of 3/2/2013. An interval of 1
    // ends on the start day itself.
    int intervalInDays = getEnd();
    //start date plus one less days
    return getStart().plusDays(intervalInDays - 1);
  }

  @Override
  public boolean equals(Object o) {
    if(o == this) {
      return true;
    }

    if(!(o instanceof DayRange)) {
      return false;
    }

    DayRange d = (DayRange) o;

    if(getStart() != null ? getStart().compareTo(d.getStart()) != 0 : d.getStart() != null) {
      return false;
    }

    // Compares the derived end dates rather than the raw intervals.
    return !(getEnd() != null ? getEndDate().compareTo(d.getEndDate()) != 0 : d.getEnd() != null);
  }

  @Override
  public String toString() {
    // Example: start 1/2/2013 with an interval of 3 renders as (1\2\2013)--[3]->(3\2\2013).
    CalendarDate start = getStart();
    CalendarDate end = getEndDate();
    //format is (startDay\startMonth\startYear)--[interval in days]->(endDay\endMonth\endYear)
    return "("+start.getDay()+"\\"+start.getMonth()+"\\"+start.getYear()+")--[" +
        getEnd() +"]->"+
        "("+end.getDay()+"\\"+end.getMonth()+"\\"+end.getYear()+")";
  }
}
