package com.calravik.retail.android.internal.di;

/**
 * Creates {@link StringBuilder} instances starting with a given value.
 */
public final class StringBuilders {
	/**
	 * A null value appends the text "null", as StringBuilder.append does.
	 */
	public static StringBuilder newStringBuilder(String value) {
		return new StringBuilder().append(value);
	}
}
