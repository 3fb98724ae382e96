/*
 * Static checks that throw at once: NullPointerException for null and IllegalArgumentException for
 * an empty string. The argument name goes into the message where one is given.
 */
package com.calravik.retail.android.internal.helpers;

/**
 * Runtime precondition checking.
 */
public final class Preconditions {
    /**
     * The thrown exception carries no message.
     */
    public static void requireNonNull(final Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * A non null precondition.
     */
    public static void requireNotNull(final Object item, final String name) {
        if (item == null) {
            throw new NullPointerException("'" + name + "' may not be null.");
        }
    }

    /**
     * A non empty string precondition.
     */
    public static void requireNotEmpty(final String string, final String name) {
        // Null and "" fail, but whitespace such as " " passes.
        if (string == null || "".equals(string)) {
            throw new IllegalArgumentException("'" + name + "' may not be null or empty.");
        }
    }
}
