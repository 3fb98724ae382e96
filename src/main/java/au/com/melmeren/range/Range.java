package au.com.melmeren.range;

import au.com.melmeren.util.HashUtil;

/**
 * Template for a Range of values.  A Range has a start value and an end value
 *
 */
public abstract class Range<TS extends Comparable<TS>, TI extends Comparable<TI>> {

	private TI end;
	private TS start;

	public Range() {
	}

	/**
	 * Creates a new Range.
	 * 
	 * @param start Start instant
	 * @param end End instant
	 */
	public Range(TS start, TI end) {
		// The setters are used so that subclass overrides such as BoundedRange.setEnd also apply
		// during construction.
		setStart(start);
		setEnd(end);
	}

	/**
	 * Gets the end instant of the range.
	 * 
	 * @return the end instant
	 */
	public TI getEnd() {
		return end;
	}

	/**
	 * Gets the start instant of the range.
	 * 
	 * @return the start instant
	 */
	public TS getStart() {
		return start;
	}

	public void setEnd(TI end) {
		this.end = end;
	}

	/**
	 * Sets the end through the bean property "interval" that subclasses declare; it goes through
	 * setEnd, so any bound a subclass checks there still applies.
	 */
	public void setInterval(TI interval) {
		setEnd(interval);
	}

	public void setStart(TS start) {
		this.start = start;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The concrete subclass is not compared, so two different Range subclasses with the same
		// start and end are equal.
		if (!(o instanceof Range))
			return false;

		Range range = (Range) o;

		// Null fields are equal only to null.
		if (end != null ? !end.equals(range.end) : range.end != null)
			return false;
		if (start != null ? !start.equals(range.start) : range.start != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0. Start and end are mixed with the usual 31 multiplier.
		int result = start != null ? HashUtil.hashOf(start) : 0;
		result = 31 * result + (end != null ? HashUtil.hashOf(end) : 0);
		return result;
	}

}
