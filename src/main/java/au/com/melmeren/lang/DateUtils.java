package au.com.melmeren.lang;

import java.util.Date;

/**
 * Helpers for working with dates.
 */
public final class DateUtils
{
    private DateUtils()
    {
    }

    /**
     * Compares two dates in time order. A null date sorts before any non-null date, and two nulls
     * are equal.
     *
     * @return a negative number, zero or a positive number as a is before, equal to or after b
     */
    public static int compare(Date a, Date b)
    {
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        return a.compareTo(b);
    }
}
