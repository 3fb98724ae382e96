/*
 * Models a span of absolute time as a start Date plus a length in seconds, stored as the Range
 * end. The default constructor begins at construction time with zero length. contains checks
 * inclusive bounds against an end Date derived from those seconds.
 */
package au.com.melmeren.schedule.model.range;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.lang.DateUtils;
import au.com.melmeren.range.Range;

import java.util.Date;

@BeanProperty.Properties({
    @BeanProperty.Property(name = "start", type = Date.class),
    @BeanProperty.Property(name = "interval", type = Double.class)
})
public final class DateRange extends Range<Date, Double> {
  public DateRange() {
    super(new Date(), 0.0);
  }

  public boolean contains(Date date) {
    Date start = getStart();
    Date end = getEndDate();
    // Example: start at t ms with 60.0 seconds gives an end of t+60000 ms, and both t and t+60000
    // are contained.
    return (date.equals(start) || date.after(start)) && (date.equals(end) || date.before(end));
  }

  public double getDurationSeconds() {
    return getEnd();
  }

  public Date getEndDate() {
    // The cast truncates fractional milliseconds: 1.0005 seconds becomes 1000.5 ms, then 1000.
    return new Date((long) (getStart().getTime() + getDurationSeconds() * 1000));
  }

  @Override
  public boolean equals(Object o) {
    if(o == this) {
      return true;
    }

    if(!(o instanceof DateRange)) {
      return false;
    }

    DateRange d = (DateRange) o;

    if(getStart() != null ? DateUtils.compare(getStart(), d.getStart()) != 0 : d.getStart() != null) {
      return false;
    }

    // The end holds the interval in seconds, compared with equals.
    return !(getEnd() != null ? !getEnd().equals(d.getEnd()) : d.getEnd() != null);
  }
}
