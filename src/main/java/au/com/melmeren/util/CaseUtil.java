package au.com.melmeren.util;

/**
 * String case and content helpers.
 */
public final class CaseUtil
{
    private CaseUtil()
    {
    }

    /**
     * @return <code>true</code> when the value is null, empty or only whitespace
     */
    public static boolean isBlank(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Toggles the case of the first character only, so "Name" becomes "name" and "name" becomes
     * "Name". Null and empty values are returned as they are.
     */
    public static String toggleCase(String value)
    {
        if (value == null || value.isEmpty())
            return value;
        char first = value.charAt(0);
        char toggled = Character.isUpperCase(first) ? Character.toLowerCase(first) : Character.toUpperCase(first);
        return toggled + value.substring(1);
    }
}
