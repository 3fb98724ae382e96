package au.com.melmeren.model;

import au.com.melmeren.lang.BeanProperty;

import au.com.melmeren.util.id.IdGenerator;
import au.com.melmeren.util.id.UuidGenerator;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Set;

/**
 * <p>
 * Defines the root class for the business object model.
 * </p>
 * 
 * @param <TM> The model 
 */
public abstract class ManagedObject<TM extends ManagedObject<TM>> implements Entity<TM>
{    
    /**
     * The unique name for the ID property associated with this class.
     */
    public static final String ID_PROPERTY_NAME = "ID";
    
    /**
     * The object responsible for generating IDs
     */
    private static IdGenerator idGenerator = UuidGenerator.getInstance();
    
    /**
     * The time when this object was created
     */
    private Date creationTime;
    
    /**
     * The time of the last update to this object
     */
    private Date lastUpdateTime;
    
	/**
	 * The unique ID for this object, generated on first access if not set
	 */
	private String id;
	
	/**
	 * Creates an object with the given unique identifier.
	 * 
	 * @param id The ID for this object
	 */
	public ManagedObject(String id)
	{
		// The times are set by this() before the ID is stored.
		this();
		// The anonymous-class check happens only in this constructor; the no-argument constructor
		// accepts anonymous subclasses.
		if (getClass().isAnonymousClass())
			throw new RuntimeException("A ManagedObject may not be of anonymous type.");

		this.id = id;
	}
	
	/**
	 * Basic constructor that sets the creation and last update times to now. The ID
	 * is generated when first requested.
	 */
	public ManagedObject()
	{
	    creationTime = new Date();
	    lastUpdateTime = creationTime;
	}
	
	/**
	 * Creates an object of the given type through its constructor taking an ID.
	 * 
	 * @param C The class being reflected
	 * @param ID The ID for the new object
	 */
	public static <TM extends Entity<TM>> TM createInstance(Class<TM> C, String ID)
	{
		try
		{
			// Only a public constructor taking a single String is found here.
			Constructor<TM> constructor = C.getConstructor(String.class);
			constructor.setAccessible(true);
			return constructor.newInstance(ID);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Requested placeholder for object with type " + 
					C.getSimpleName() + " and ID '" + ID + "' but there is no ID " +
					"string or default constructor.");
		}
	}

	/**
	 * Gets the ID generator to be associated with newly created objects
	 */
	@BeanProperty.Profiles
	public static IdGenerator getIdGenerator()
	{
	    return idGenerator;
	}
	
	/**
	 * Gets the readable and writable properties of the given class, for mutation of the
	 * properties to occur dynamically.
	 * 
	 * @param C The class being introspected
	 * @return The properties having both a getter and a setter
	 */
	public static <TM extends Entity<TM>> Set<BeanProperty<TM, ?>> getManageableProperties(Class<TM> C)
	{
		// Stopping at Object includes ManagedObject's own accessors but not getClass. With a null
		// profile, methods carrying a bare Profiles annotation are skipped, while
		// getLastUpdateTime and setLastUpdateTime are kept. So ID, creationTime and lastUpdateTime
		// are always managed.
		return BeanProperty.collectProperties(C, BeanProperty.Access.SET_READWRITE, 
		        Object.class, null);
	}
	
	/**
	 * Sets the ID generator to use when creating new IDs. If this value is not explicitly
	 * set, it remains set to the default {@link UuidGenerator#getInstance()} 
	 * instance. 
	 * 
	 * @param idGenerator The new ID generator
	 */
	@BeanProperty.Profiles
	public static void setIdGenerator(IdGenerator idGenerator)
	{
	    ManagedObject.idGenerator = idGenerator;
	}
    
    /**
     * Delegates to {@link Object#clone()}.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
	@Override
	@SuppressWarnings("rawtypes")
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ManagedObject that = (ManagedObject) o;

		// This reads the field rather than getID(), so comparing never generates an ID. Two
		// objects of the same class without IDs are equal.
		if (id != null ? !id.equals(that.id) : that.id != null) return false;

		return true;
	}
	
	/**
	 * Returns the creation time of this object.
	 * 
	 * @return The creation time date for this object
	 */
	public Date getCreationTime()
	{
	    return creationTime;
	}
	
	/**
	 * Returns the ID for this object, generating one if none has been set.
	 * 
	 * @return The ID
	 */
	public String getID()
	{
	    // The ID is generated lazily on first read, so it changes the value that hashCode sees.
	    if (id == null)
	        id = idGenerator.generate();
	    
		return id;
	}
	
    /**
     * Returns the date on which this object was last updated.
     * 
     * @return The most recent time at which this object was updated
     * @see #setLastUpdateTime(Date)
     */
    @BeanProperty.Profiles(profile = "Mobile")
    public Date getLastUpdateTime()
    {
        return lastUpdateTime;
    }
	
	@Override
	public int hashCode()
	{
		// The hash changes once getID() generates an ID or setID() sets one. Keep such objects out
		// of hash-based collections until their ID is fixed.
		return id != null ? id.hashCode() : 0;
	}
	
	/**
	 * Sets the creation time for this object to a new value.
	 * 
	 * @param creationTime The new creation time value
	 */
	public void setCreationTime(Date creationTime)
	{
        this.creationTime = creationTime;
    }
	
	/**
	 * Sets the ID for this object.
	 * 
	 * @param id The new ID
	 */
	public void setID(String id)
	{
		this.id = id;
	}
	
    /**
     * Sets the date of the last update for this object.
     *
     * @see #getLastUpdateTime()
     */
    @BeanProperty.Profiles(profile = "Mobile")
    public void setLastUpdateTime(Date lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }
	
	@SuppressWarnings("unchecked")
	public void update(Entity entity)
	{
		// The cast is unchecked. If the entity's class differs from this object's, the setter
		// invocations fail and surface as a RuntimeException.
		update((TM) entity);
	}

	/**
	 * Copies the value of every readable and writable property of the given object
	 * onto this object.  Any failure is rethrown wrapped in a <code>RuntimeException</code>.
     * 
     * @param newValue The object whose property values are copied
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final void update(TM newValue)
	{
	    try
	    {
            // Properties come from newValue's class, with both a getter and a setter required, so
            // the ID and both times are copied as well.
            final Set<BeanProperty<TM, ?>> properties = 
            getManageableProperties((Class<TM>) newValue.getClass());
    
    	    for (BeanProperty property : properties)
    	    {
    	        // read and write already wrap failures in a RuntimeException, which the catch
    	        // below wraps once more.
    	        property.write((TM) this, property.read(newValue));
    	    }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
	}
}
