package au.com.melmeren.lang;

import java.util.HashSet;
import java.util.Set;

/**
 * A class providing support for equality of a pair of objects regardless of the order
 * in which they were compared.  Comparisons already in progress on the current thread
 * are tracked to avoid endless loops in cyclic structures.
 * 
 * @param <T> The type of objects in the pair being compared for equality
 */
public abstract class SymmetricPair<T>
{    
	/**
	 * The per-thread set of pairs whose comparison is currently in progress
	 */
	private static ThreadLocal<Set<SymmetricPair<?>>> visited = new ThreadLocal<Set<SymmetricPair<?>>>();
    
    /**
     * The first object in the pair
     */
    public final T first;
    
    /**
     * The second object in the pair
     */
    public final T second;
    
    /**
     * Creates a new holder for the pair of objects for the given types
     * 
     * @param first The first object in the pair
     * @param second The second object in the pair
     */
    public SymmetricPair(T first, T second)
    {
        this.first = first;
        this.second = second;
    }
    
	@Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // Requires the exact same class, so pairs of different subclasses are never equal even
        // when they hold the same members.
        if (obj == null || !obj.getClass().equals(getClass()))
            return false;
        
        // Members are compared by reference in either order, so (x, y) equals (y, x);
        // compareValues is not consulted here.
        return matchesPair((SymmetricPair<?>) obj);
    }
    
    @Override
    public int hashCode()
    {
        // Order-independent and by member reference, consistent with equals.
        return System.identityHashCode(first) ^ System.identityHashCode(second);
    }
    
    /**
     * Compares two objects of the same type or their supertypes for equality. This
     * is internally called by {@link #isEqual()} when finer control than just reference
     * equality is desired.
     * 
     * @param a One of the values in the SymmetricPair
     * @param b The other value in the SymmetricPair
     * @return <code>true</code> if they are the same; <code>false</code> otherwise
     */
    protected abstract boolean compareValues(T a, T b);
    
    /**
     * Compares both objects for equality and returns true if they are equal and false otherwise.
     * Identical references and two <code>null</code> values are equal, and a pair whose comparison
     * is already in progress on this thread is treated as equal.  Otherwise the result of
     * <tt>compareValues(Object, Object)</tt>, which subclasses implement, is returned.
     * 
     * @return <code>true</code> if the objects are the same; <code>false</code> otherwise.
     */
    public boolean isEqual()
    {
        T a = first;
        T b = second;
        
        if (a == b)
            return true;
        // If exactly one side is null the pair is unequal, so compareValues only ever receives two
        // non-null values.
        if (!((a == null) == (b == null)))
            return false;
        if (a == null && b == null)
            return true;
        // A pair already being compared further up this thread's stack, in either order, counts as
        // equal. This ends a cycle instead of recursing, and the outer comparison decides the real
        // result.
        if (isVisiting(this))
            return true;
        
        // The pair is registered before compareValues runs so that nested isEqual calls on the
        // same members find it.
        Set<SymmetricPair<?>> visits = visitedSet();
        visits.add(this);
        
        boolean result;
        try
        {
            result = compareValues(first, second);
        }
        finally
        {
            // The pair is deregistered afterwards so it is not taken as equal in later, unrelated
            // comparisons on this thread.
            visits.remove(this);
            // The thread-local is cleared once the outermost comparison finishes, so idle threads keep
            // no set.
            if (visits.size() == 0)
                visited.remove();
        }
        
        return result;
    }
    
    /**
     * Determines whether this instance matches the given instance, comparing the values in
     * both pairs by reference regardless of the order in which they are presented in the pair.
     * 
     * @param other The pair to compare with this one
     * @return <code>true</code> if the objects in this pair match the objects in the other
     *         pair regardless of their order
     */
    private boolean matchesPair(SymmetricPair<?> other)
    {
        T a = first;
        T b = second;
        Object c = other.first;
        Object d = other.second;
        
        return a ==  c && b == d || b == c && a == d;
    }
    
    /**
     * Gets the per-thread set of pairs being compared to avoid
     * infinite loops.
     * 
     * @return The set of pairs being visited
     */
    private static Set<SymmetricPair<?>> visitedSet()
    {
    	Set<SymmetricPair<?>> visits = visited.get();
        if (visits == null)
        {
        	visits = new HashSet<SymmetricPair<?>>();
            visited.set(visits);
        }
        return visits;
    }
    
    /**
     * Returns <tt>true</tt> if the given pair matches one of the pairs being visited; it
     * will return <tt>false</tt> otherwise.
     * 
     * @param obj The pair to look for
     * @return <code>true</code> if a matching pair is being visited; <code>false</code> otherwise
     */
    private static boolean isVisiting(SymmetricPair<?> obj)
    {
        // This is a linear scan with matchesPair rather than a set lookup, because a match is
        // order-independent and by member reference.
        for (SymmetricPair<?> a : visitedSet())
        {
            if (a.matchesPair(obj))
                return true;
        }
        return false;
    }  
}
