package au.com.melmeren.lang;

import java.util.HashSet;
import java.util.Set;

/**
 * A class that can be used to calculate a hash value for a linked graph of 
 * objects without endless looping.    
 */
public abstract class RecursiveHash
{    
    /**
     * The object value being placed into the holder
     */
    public final Object value;
    
    /**
     * <p>
     * The holders whose hash value is currently being computed, on a per thread basis.
     * This is used to ensure that hash values computed for linked objects will not cause
     * endless recursive loops.  For example, if A contains B and B contains A, computing
     * the hash of A calls B, which calls A again.
     * </p>
     * 
     * <p>
     * Instead, a constant value is returned for a value that is already being visited.
     * </p>
     */
    private static ThreadLocal<Set<RecursiveHash>> visited = new ThreadLocal<Set<RecursiveHash>>();  
    
    /**
     * Creates a new holder for the given object
     * 
     * @param value The value being wrapped for hashing
     */
    public RecursiveHash(Object value)
    {
        this.value = value;    
    }
    
    /**
     * Determines whether the given holder wraps the same value, by reference,
     * as this one.
     * 
     * @param value Another holder
     * @return <code>true</code> if both wrap the same value; <code>false</code> otherwise
     */
    private boolean sameValue(RecursiveHash value)
    {
        // This compares by reference, so two distinct but equal values count as different holders.
        return this.value == value.value;
    }
    
    /**
     * Equality primitive that uses {@link #sameValue(RecursiveHash)} to do value comparison
     * between holders of the same class.
     * 
     * @param obj An object to compare with this one for equality
     * @return <code>true</code> if the objects are equal; <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // Requires the exact same class, so holders of different subclasses are never equal.
        if (obj == null || !obj.getClass().equals(getClass()))
            return false;
        
        return sameValue((RecursiveHash) obj);
    }
    
    /**
     * Hash code consistent with {@link #equals(Object)}, based on the identity of the wrapped value.
     * 
     * @return The hash code for this holder
     */
    @Override
    public int hashCode()
    {
        return System.identityHashCode(value);
    }
    
    /**
     * Gets the per-thread set of visisted objects in this hash to avoid
     * infinite loops.
     * 
     * @return The set of objects being visited
     */
    private static Set<RecursiveHash> visitedSet()
    {
        Set<RecursiveHash> visits = visited.get();
        if (visits == null)
        {
            visits = new HashSet<RecursiveHash>();
            visited.set(visits);
        }
        return visits;
    } 
    
    /**
     * Returns <tt>true</tt> if the given value matches one of the linked objects being visited; it
     * will return <tt>false</tt> otherwise.
     * 
     * @param value A holder to consider for recursion
     * @return <code>true</code> if a holder of the same value is being visited; <code>false</code> otherwise
     */
    private static boolean isVisiting(RecursiveHash value)
    {
        // This scans by wrapped reference, so a different holder around the same value is still
        // found.
        for (RecursiveHash a : visitedSet())
        {
            if (a.sameValue(value))
                return true;
        }
        return false;
    }
    
    /**
     * Computes a hash code for the underlying value that checks for recursive structures,
     * returning 0 for a value already being visited.
     */
    public int hashValue()
    {        
        // A value already being hashed higher up this thread's stack contributes 0, which cuts the
        // cycle. For example, when A contains B and B contains A, hashing A hashes the inner A as
        // 0.
        if (isVisiting(this))
            return 0;
        
        Set<RecursiveHash> visits = visitedSet();
        // The holder is registered before hashOf so that recursive hashValue calls on the same
        // value see it.
        visits.add(this);
                
        int hashValue;
        try
        {
            hashValue = hashOf(value);
        }
        finally
        {
            visits.remove(this);
            // The thread-local is cleared when the outermost hash returns, so idle threads keep no
            // set.
            if (visits.size() == 0)
                visited.remove();
        }
        
        return hashValue;
    }
    
    /**
     * Computes a hash code for the underlying object with appropriate measures to
     * avoid recursive structures.
     * 
     * @param value The value whose hash value should be returned
     * @return The hash value for that value
     */
    protected abstract int hashOf(Object value);
}
