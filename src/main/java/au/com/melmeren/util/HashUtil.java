package au.com.melmeren.util;

import au.com.melmeren.lang.RecursiveHash;

/**
 * Hash codes that are safe for linked object graphs. Hashing runs through {@link RecursiveHash},
 * so a value already being hashed further up the stack contributes 0 instead of recursing
 * forever. It pairs with EqualityUtils: values equal there get equal hashes here.
 */
public final class HashUtil
{
    private HashUtil()
    {
    }

    /**
     * Holder whose value is hashed with its own hashCode.
     */
    private static final class HashHolder extends RecursiveHash
    {
        HashHolder(Object value)
        {
            super(value);
        }

        @Override
        protected int hashOf(Object value)
        {
            return value.hashCode();
        }
    }

    /**
     * @return the value's hash code, or 0 for null or for a value whose hash is already being
     * computed on this thread
     */
    public static int hashOf(Object value)
    {
        if (value == null)
            return 0;
        return new HashHolder(value).hashValue();
    }
}
