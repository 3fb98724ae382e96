package au.com.melmeren.schedule.model.value;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Model a day within the calendar, disregarding time and timezone.
 *
 * A CalendarDate is used to represent a calendar date. For instance, "01\02\2013" identifies the first of February in 2013.
 * however "01\02\2013" does not necessarily represent the same {@link Date} in all time zones.
 * The day is not tied to any specific location, however in practice it is associated with the default time zone of the device set within the operating system.
 *
 */
public class CalendarDate implements Comparable<CalendarDate> {

  /**
   * Fields are not validated, so the constructor and setters accept any numbers.
   */
  private int day;
  private int month;
  private int year;

  /**
   * Create a new instance using the current system time and local timezone.
   */
  public CalendarDate() {
    this(new Date());
  }

  /**
   * Create a new instance using the specified date in the local timezone
   *
   * @param date Initialize fields based on this date
   */
  public CalendarDate(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    day = c.get(Calendar.DAY_OF_MONTH);
    // Calendar months count from 0, while this class stores 1 to 12.
    month = c.get(Calendar.MONTH) + 1;
    year = c.get(Calendar.YEAR);
  }

  /**
   * Creates an instance using the specified values.
   *
   * @param day Day of month, 1-31
   * @param month Month, 1-12
   * @param year Full year, eg 2015
   */
  public CalendarDate(int day, int month, int year) {
    this.day = day;
    this.month = month;
    this.year = year;
  }

  /**
   * Adds the duration in days to a copy of this instance
   *
   * @param days Number of days to add, eg 1
   * @return A new instance which lies in the future or past
   */
  public CalendarDate plusDays(int days) {
    //Day arithmetic is done on a UTC calendar
    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    // A UTC calendar has no daylight-saving shifts, so adding days always moves whole calendar
    // days. The lenient calendar rolls out-of-range fields forward, so 31/2/2015 becomes 3/3/2015
    // before the add. For example, 31/1/2015 plus 1 gives 1/2/2015, and a negative count moves
    // backwards.
    calendar.set(year, month - 1, day);
    calendar.add(Calendar.DATE, days);
    return new CalendarDate(calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.YEAR));
  }

  public int getDay() {
    return day;
  }

  public int getMonth() {
    return month;
  }

  public int getYear() {
    return year;
  }

  public void setDay(int day) {
    this.day = day;
  }

  public void setMonth(int month) {
    this.month = month;
  }

  public void setYear(int year) {
    this.year = year;
  }

  public boolean isOnOrBefore(CalendarDate date) {
    // compareTo returns only -1, 0 or 1, so "< 1" means on or before.
    return compareTo(date) < 1;
  }

  /**
   * Orders by year, then month, then day, using the raw fields. An unnormalised month 13 therefore
   * counts as later than month 12 of the same year.
   */
  private boolean isBefore(CalendarDate date) {
    if(year < date.year) {
      return true;
    } else if(year == date.year) {
      if((month < date.month) || (month == date.month && day < date.day)) {
        return true;
      }
    }

    return false;
  }

  public boolean isOnOrAfter(CalendarDate date) {
    return compareTo(date) > -1;
  }

  @Override
  public int compareTo(CalendarDate anotherDate) {
    // Equality requires the exact class, so an equal-valued subclass instance never compares as 0.
    if(this.equals(anotherDate)) {
      return 0;
    } else if(isBefore(anotherDate)) {
      return -1;
    } else {
      return 1;
    }
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    if(o == null || CalendarDate.class != o.getClass()) {
      return false;
    }

    CalendarDate that = (CalendarDate) o;

    if(day != that.day) {
      return false;
    }
    if(month != that.month) {
      return false;
    }
    if(year != that.year) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = day;
    result = 31 * result + month;
    result = 31 * result + year;
    return result;
  }

  @Override
  public String toString() {
    // This uses "/" as the separator, while DayRange.toString uses "\".
    return day + "/" + month + "/" + year;
  }
}
