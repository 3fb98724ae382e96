/*
 * Holds a date range whose start and end may each be open, expressed through Option. The
 * constructor rejects a null Option, which lets equals, hashCode and toString use both fields
 * without null checks.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;

public final class Timespan {

	public final Option<Date> startDate;
	public final Option<Date> endDate;

	/**
	 * A null Option throws a NullPointerException with no message; an open side must be passed as
	 * an empty Option instead.
	 */
	public Timespan(Option<Date> startDate, Option<Date> endDate) {
		if (endDate == null || startDate == null) {
			throw new NullPointerException();
		}

		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Two timespans are equal only when both the start and end Options are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Timespan timespan = (Timespan) o;

		if (!endDate.equals(timespan.endDate)) return false;
		return startDate.equals(timespan.startDate);
	}

	@Override
	public int hashCode() {
		int result = startDate.hashCode();
		result = 31 * result + endDate.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "Timespan{" +
				"startDate=" + Formatting.formatOption(startDate) +
				", endDate=" + Formatting.formatOption(endDate) +
				'}';
	}
}
