package au.com.melmeren.lang;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Equality tests that are safe for linked object graphs. Comparisons run through
 * {@link SymmetricPair}, so a pair already being compared further up the stack counts as equal
 * instead of recursing forever.
 */
public final class EqualityUtils
{
    private EqualityUtils()
    {
    }

    /**
     * Pair whose values are compared with their own equals.
     */
    private static final class EqualsPair extends SymmetricPair<Object>
    {
        EqualsPair(Object first, Object second)
        {
            super(first, second);
        }

        @Override
        protected boolean compareValues(Object a, Object b)
        {
            return a.equals(b);
        }
    }

    /**
     * Pair whose values are collections compared element by element.
     */
    private static final class CollectionPair extends SymmetricPair<Collection<?>>
    {
        CollectionPair(Collection<?> first, Collection<?> second)
        {
            super(first, second);
        }

        @Override
        protected boolean compareValues(Collection<?> a, Collection<?> b)
        {
            if (a.size() != b.size())
                return false;
            // Lists are compared in order; any other collection is compared regardless of order.
            if (a instanceof List && b instanceof List)
            {
                Iterator<?> ia = a.iterator();
                Iterator<?> ib = b.iterator();
                while (ia.hasNext())
                {
                    if (!areEqual(ia.next(), ib.next()))
                        return false;
                }
                return true;
            }
            for (Object x : a)
            {
                if (countEqual(a, x) != countEqual(b, x))
                    return false;
            }
            for (Object y : b)
            {
                if (!containsEqual(a, y))
                    return false;
            }
            return true;
        }
    }

    private static int countEqual(Collection<?> collection, Object value)
    {
        int count = 0;
        for (Object candidate : collection)
        {
            if (areEqual(candidate, value))
                count++;
        }
        return count;
    }

    private static boolean containsEqual(Collection<?> collection, Object value)
    {
        for (Object candidate : collection)
        {
            if (areEqual(candidate, value))
                return true;
        }
        return false;
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise the
     * first value's equals decides.
     */
    public static boolean areEqual(Object a, Object b)
    {
        return new EqualsPair(a, b).isEqual();
    }

    /**
     * Null-safe equality of two collections by their elements, each compared with
     * {@link #areEqual(Object, Object)}. Two lists must hold equal elements in the same order;
     * other collections must hold the same elements in any order.
     */
    public static boolean collectionsEqual(Collection<?> a, Collection<?> b)
    {
        return new CollectionPair(a, b).isEqual();
    }
}
