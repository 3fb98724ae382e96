package au.com.melmeren.lang;

/**
 * A value holder that is used to communicate back a single value from
 * an invoked method.
 * 
 * @param <E> The type of value held by this container.
 */
public final class Holder<E>
{
    /** The value contained in this reference */
    private E value;
    
    /**
     * Creates an empty holder which is associated with <tt>null</tt>
     * (an empty value).
     */
    public Holder()
    {
        // A holder created this way stays empty until setValue is called; stripPrefix uses it as
        // an out-parameter for the accessor kind it finds.
        this.value = null;
    }
    
    /**
     * Returns the value represented by this holder. 
     * 
     * @return The value stored in this holder
     */
    public E getValue()
    {
        return value;
    }
    
    /**
     * Creates a value holder that holds the given value.
     * 
     * @param value Any value that applies to the underlying type E.
     */
    public Holder(E value)
    {
        this.value = value;
    }
    
    /**
     * Returns the String value for this object.
     * 
     * @return The string form of the held value, or <tt>null</tt> when
     *         no value is held
     */
    @Override
    public String toString()
    {
        E value = this.value;
        // When empty this returns null, not the text "null".
        return value == null ? null : value.toString();
    }
    
    /**
     * Replaces the value held by this holder.
     * 
     * @param value A new value to be kept by this holder.
     */
    public void setValue(E value)
    {
        this.value = value;
    }
}
