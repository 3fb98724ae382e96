package au.com.melmeren.range;

/**
 * A BoundedRange is a Range that has a fixed maximum end point.
 *
 */
public abstract class BoundedRange<TS extends Comparable<TS>, TI extends Comparable<TI>> extends Range<TS, TI> {

    public BoundedRange(TS start, TI end) {
        super(start, end);
    }

    /**
     * Get the maximum instant for this range.
     *
     * @return The maximum end instant
     */
    public abstract TI getMaxEnd();

    @Override
    public void setEnd(TI end) {
        // The Range constructor calls this before the subclass constructor runs, so getMaxEnd must
        // not depend on subclass fields. The check only runs with -ea. A null end throws
        // NullPointerException there.
        assert end.compareTo(getMaxEnd()) <= 0;
        super.setEnd(end);
    }

}
