package au.com.melmeren.schedule.model.value;

import au.com.melmeren.lang.exception.NotImplementedException;

/**
 * Represents a point in time during the day.
 *
 */
public final class TimeOfDay implements Comparable<TimeOfDay> {
  private int hours;
  private int minutes;
  private int seconds;

  /**
   * The default is midnight, 00:00:00.
   */
  public TimeOfDay() {

  }

  public TimeOfDay(int hours, int minutes, int seconds) {
    //Trim the values where necessary since they're out of the ordinary range
    this.hours = hours % 24;
    this.minutes = minutes % 60;
    this.seconds = seconds % 60;
  }

  public TimeOfDay(double timeSinceStartOfDay) {
    //Only hours and minutes are taken, seconds stay at zero
    this((int) Math.floor(timeSinceStartOfDay / 3600) % 24,
        (int) timeSinceStartOfDay % 3600 / 60,
        0);
  }

  public int getHours() {
    return hours;
  }

  public void setHours(int hours) {
    this.hours = hours % 24;
  }

  public int getMinutes() {
    return minutes;
  }

  public void setMinutes(int minutes) {
    this.minutes = minutes % 60;
  }

  public int getSeconds() {
    return seconds;
  }

  public void setSeconds(int seconds) {
    this.seconds = seconds % 60;
  }

  /**
   * Returns the number of seconds since the beginning of day represented by this TimeOfDay instance.
   *
   * @return Number of seconds
   */
  public int toSeconds() {
    // With normalised fields the result lies between 0 and 86399.
    return getHours() * 60 * 60 + getMinutes() * 60 + getSeconds();
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } else if(!(o instanceof TimeOfDay)) {
      return false;
    }

    TimeOfDay i = (TimeOfDay) o;
    if(hours != i.hours) {
      return false;
    }
    if(minutes != i.minutes) {
      return false;
    }
    if(seconds != i.seconds) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal instances hash alike.
    int result = hours;
    result = 31 * result + minutes;
    result = 31 * result + seconds;
    return result;
  }

  @Override
  public int compareTo(TimeOfDay another) {
    throw new NotImplementedException();
  }
}
