package au.com.melmeren.schedule.model.range;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.range.BoundedRange;
import au.com.melmeren.schedule.model.value.TimeOfDay;

/**
 * A range of seconds within the current day.
 *
 */
@BeanProperty.Properties({
    @BeanProperty.Property(name = "start", type = TimeOfDay.class),
    @BeanProperty.Property(name = "interval", type = Double.class)
})
public class TimeRange extends BoundedRange<TimeOfDay, Double> {
  // This instance is shared and still has setters, so changing it affects every user.
  public static final TimeRange FULL_DAY = new TimeRange();

  static {
    // The maximum is 86400 seconds, which is 24 hours.
    FULL_DAY.setEnd(FULL_DAY.getMaxEnd());
  }

  public TimeRange() {
    super(new TimeOfDay(), 0d);
  }

  /**
   * Returns the duration of this range in seconds.
   * This is the same as {@link #getEnd()}.
   *
   * @return Duration in seconds
   */
  public double getDuration() {
    return getEnd();
  }

  /**
   * Calculates the timeOfDay when this range ends.
   *
   * @return TimeOfDay for this range
   */
  public TimeOfDay getEndTime() {
    double startTimeSeconds = getStart().toSeconds();
    double endTimeSeconds = startTimeSeconds + getDuration();
    // The end wraps past midnight and drops seconds. For example, 23:30:45 plus 3600 gives
    // 00:30:00.
    return new TimeOfDay(endTimeSeconds);
  }

  @Override
  public Double getMaxEnd() {
    return 60.0 * 60 * 24;
  }

  @Override
  public void setEnd(Double end) {
    // The check runs only with assertions enabled. A null end fails on unboxing either way.
    assert end >= 0;
    super.setEnd(end);
  }

  public boolean contains(TimeOfDay timeOfDay) {
    int minSeconds = getStart().toSeconds();
    // The end is included and its fractional seconds are cut off. A range never wraps, so 23:00
    // plus 7200 gives 90000 and does not include 00:30.
    int maxSeconds = (int) (getStart().toSeconds() + getDuration());
    int seconds = timeOfDay.toSeconds();
    return seconds >= minSeconds && seconds <= maxSeconds;
  }
}
