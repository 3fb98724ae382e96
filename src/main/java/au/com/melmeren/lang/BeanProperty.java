package au.com.melmeren.lang;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import au.com.melmeren.util.CaseUtil;

/**
 * Represents the access points available for reading and or writing a property of a bean class.
 */
public class BeanProperty<TC, TP>
{    
	/**
	 * Whether this property is enabled; always <code>true</code>
	 */
	private boolean enabled = true;
	
	/**
	 * This property's name
	 */
	private String name;
	
	/**
	 * The class from which this property is read or to which it is written.
	 */
	private Class<TC> beanClass;
	
	/**
	 * The set of aliases for this property's name.
	 */
	private Set<String> aliases;
	
	/**
	 * The property type, for purposes of importing and exporting
	 */
	private Class<TP> propertyClass;
	
	/**
	 * The accessor methods of this property, keyed by their access type
	 */
	private Map<Access, Method> accessors;
	
	/**
	 * Whether the type of this property was declared by a {@link Property} annotation
	 * on the bean class.
	 */
	private boolean explicit;
	
	/**
	 * Creates a new property with the given name, bean, property and property access.
	 * 
	 * @param name The name of this property
	 * @param beanClass The bean class to which this property applies
	 * @param propertyType The return type or single parameter type of this property
	 * @param explicit Whether the property type was declared by an annotation
	 */
	public BeanProperty(String name, Class<TC> beanClass, Class<TP> propertyType, boolean explicit)
	{
		this.name = name;
		this.beanClass = beanClass;
		this.propertyClass = propertyType;
		this.explicit = explicit;
		
		accessors = new HashMap<Access, Method>();
		aliases = new HashSet<String>();
	}
	
	/**
	 * Collects the properties of a bean class from its public getters (<tt>get</tt>, <tt>is</tt>)
	 * and setters (<tt>set</tt>), walking up the class hierarchy until the stop class is reached.
	 * The key of a property is the method name with its prefix removed and its first character's
	 * case toggled, so <tt>getLastName()</tt> and <tt>setLastName(String)</tt> both contribute
	 * to the <tt>lastName</tt> property.  Only properties having all of the requested access
	 * types are returned, ordered by their {@link Index}.
	 * 
	 * @param beanClass The class being introspected
	 * @param accessTypes The access types each returned property must have, or <code>null</code> for none
	 * @param stopClass The superclass at which introspection stops, or <code>null</code>
	 * @param profile The profile used to filter methods annotated with {@link Profiles}
	 * @return The collected properties
	 */
	public static <TC> Set<BeanProperty<TC, ?>> collectProperties(Class<TC> beanClass, 
			Set<Access> accessTypes, Class<? super TC> stopClass, final String profile)
	{	
		// A null means no required access, so every collected property passes the final filter.
		accessTypes = (accessTypes == null) ? Access.SET_NONE : accessTypes;
		final Map<String, BeanProperty<TC, ?>> props = new HashMap<String, BeanProperty<TC, ?>>();
		
		// Names declared by Property annotations on beanClass override the type taken from
		// accessor signatures. A later declaration with the same name replaces an earlier one.
		Map<String, Class<?>> aliases = new HashMap<String, Class<?>>();
		for (Annotation ann : beanClass.getAnnotations())
		{
			if (ann instanceof Properties)
			{
				Properties anns = (Properties) ann;
				for (Property prop : anns.value())
				{
					aliases.put(prop.name(), prop.type());
				}
			}
			else if (ann instanceof Property)
			{
				Property prop = (Property) ann;
				aliases.put(prop.name(), prop.type());
			}
		}
		
		final Map<BeanProperty<TC, ?>, Integer> indices = new HashMap<BeanProperty<TC, ?>, Integer>();
		
		Class<?> current = beanClass;
		do
		{
			// Each class in the hierarchy is scanned on its own. When a superclass declares the
			// same accessor again, its Method replaces the one stored from the subclass, and
			// invoking it still dispatches to the override.
			for (Method M : current.getDeclaredMethods())
			{
				if (!Modifier.isPublic(M.getModifiers()))
					continue;
				
				// The method can be hidden based on its profiling
				if (M.isAnnotationPresent(Profiles.class))
				{
					Profiles profiles = M.getAnnotation(Profiles.class);
					String profileValue = profiles.profile();
					String[] profileNames = profiles.profiles();
					
					// We ignore the method if it names no profile at all, or if the
					// requested profile is among those it names
					boolean deny = CaseUtil.isBlank(profileValue) && profileNames.length == 0 ||
							profileValue.equals(profile) || 
							Arrays.asList(profileNames).contains(profile);
					
					// A bare Profiles annotation always hides the method, as on ManagedObject's
					// static ID generator accessors. A named profile hides it only when collecting
					// for that profile; with profile "Mobile", getLastUpdateTime is skipped.
					if (deny)
						continue;
				}
				
				// Public methods declared in a non-public class still need this before they can be
				// invoked reflectively from this package.
				M.setAccessible(true);
				
				// We only track this if it follow some framework to design the property
				// setters and getter accessors.  For each point, we collect the matching
				// accessor method where appropriate
				String name = M.getName();
				Class<?>[] parameterTypes = M.getParameterTypes();
				Holder<AccessorKind> kind = new Holder<AccessorKind>();
				
				// Gets the name with its case adjusted and prefix removed
				String bareName = stripPrefix(name, kind);
				// A name with no known prefix, or with only the prefix such as "get", is not an
				// accessor.
				if (bareName == null)
					continue;
				
				boolean explicit = false;
				
				Class<?> type = null;
				// The declared type is used for both the getter and the setter, so they agree and
				// registerProperty does not drop the property.
				if (aliases.containsKey(bareName))
				{
					explicit = true;	
					type = aliases.get(bareName);
				}
				
				// Let's examine the possibilities for each kind
				boolean valid;
				AccessorKind accessorKind = kind.getValue();
				// A getter must take no parameters and a setter exactly one. Return types and
				// static methods are not checked here.
				switch (accessorKind)
				{
					case Getter:
					case BooleanGetter:
						if (type == null)
							type= M.getReturnType();
						valid = parameterTypes.length == 0;
						break;
					case Setter:
						valid = parameterTypes.length == 1;
						if (type == null && valid)
							type = parameterTypes[0];
						break;
					default:
						valid = false;
				}
								
				if (valid)
				{
					// A method without an Index sorts as 0.
					int index = 0;
					if (M.isAnnotationPresent(Index.class))
					{
						Index i = M.getAnnotation(Index.class);
						index = i.index();
					}						
					
					// The index and the explicit flag only count when this accessor creates the
					// property.
					registerProperty(props, indices, bareName, M, accessorKind.getAccess(), type, 
							beanClass, explicit, index);
				}
			}
			
			// The walk stops before stopClass, so stopClass's own methods are excluded, while
			// beanClass is always scanned by the do-while. A null stopClass walks up through
			// Object.
			current = current.getSuperclass();
		}
		while (current != null && (stopClass == null || current != stopClass));
		
		// We filter out those that are not found and then return the
		// resulting set
		List<BeanProperty<TC, ?>> filtered = new ArrayList<BeanProperty<TC, ?>>();
		for (BeanProperty<TC, ?> prop : props.values())
		{
			// containsAll of an empty set is true, so with no required access every property is
			// kept.
			if (prop.getAccessTypes().containsAll(accessTypes))
				filtered.add(prop);
		}
		
		// The user specifies a sort order, and we sort in a manner consistent with that
		Collections.sort(filtered, new Comparator<BeanProperty<TC, ?>>()
		{
			public int compare(BeanProperty<TC, ?> o1, BeanProperty<TC, ?> o2)
			{
				// The sort is stable, so properties with equal indices keep the unspecified order
				// of the HashMap values.
				Integer i1 = indices.get(o1);
				Integer i2 = indices.get(o2);
				
				// A missing index counts as 0
				return Integer.compare(i1 == null ? 0 : i1, i2 == null ? 0 : i2);
			}
		});	
		
		// The LinkedHashSet keeps the sorted order for callers.
		return new LinkedHashSet<BeanProperty<TC, ?>>(filtered);
	}
	
	/**
	 * Gets the bean name for this property
	 * 
	 * @return The name of this property as used in setters and getters
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Returns the class for this property
	 * 
	 * @return The return type or first parameter type
	 */
	public Class<TP> getPropertyClass()
	{
		return this.propertyClass;
	}
	
	/**
	 * Adds the accessor to the property of the given name, creating the property if it
	 * does not exist yet.  A property whose existing type differs from the given type
	 * is dropped.
	 * 
	 * @param props The properties (in a map keyed by name) from which existing properties
	 *              are searched and to which new ones are added
	 * @param indices The indices of the properties, used for sorting
	 * @param name The name of the method involved after the prefix is removed
	 * @param M The introspected setter or getter
	 * @param access The access type of the accessor method
	 * @param type The property type
	 * @param beanClass The bean class being introspected
	 * @param explicit Whether this property matches an annotation
	 * @param index The explicit index 
	 */
	private static <TC, TP> void registerProperty(Map<String, BeanProperty<TC, ?>> props, 
			Map<BeanProperty<TC, ?>, Integer> indices, String name, Method M, Access access, 
			Class<TP> type, Class<TC> beanClass, boolean explicit, int index)
	{
		if (props.containsKey(name))
		{
			BeanProperty<TC, ?> prop = props.get(name);
			// Types are compared by Class reference, so a getter returning int and a setter taking
			// Integer conflict.
			if (prop.getPropertyClass() == type)
			{
				prop.putAccessor(access, M);
			}		
			// There is a conflict between the property classes; we remove the
			// property and do not add a new one
			else
			{
				// The name is only removed from the map, so a later accessor with the same name
				// starts a fresh property holding only that accessor.
				props.remove(name);
			}
		}
		else
		{
			BeanProperty<TC, ?> prop = new BeanProperty<TC, TP>(name, beanClass, type, explicit);

			prop.putAccessor(access, M);
			props.put(name, prop);
			indices.put(prop, index);
		}
	}
	
	/**
	 * Strips the accessor prefix from the given method's name and toggles the case
	 * of the remainder's first character.
     * 
     * <p>
     * If the method name does not start with a known prefix followed by at least one
     * character, this method returns <code>null</code>.
     * </p> 
	 * 
	 * @param name The method name from which we remove a prefix
	 * @param kind Receives the kind of accessor whose prefix was found
	 * @return A value that has had its case toggled and prefix removed 
	 */
	private static String stripPrefix(String name, Holder<AccessorKind> kind)
	{		
		for (AccessorKind a : AccessorKind.values())
		{
			String prefix = a.getPrefix();
			int prefixLength = prefix.length();
			// The prefix must be followed by at least one character. The prefixes do not overlap,
			// so the order of the enum values does not matter.
			if (name.startsWith(prefix) && name.length() > prefix.length())
			{
				String removed = name.substring(prefixLength);
				kind.setValue(a);
				return CaseUtil.toggleCase(removed);
			}
		}
		
		return null;
	}
	
	/**
     * Gets a set comprising the accessor types defined for this property
     * 
     * @return A set containing some or all of
     *         <tt>Read, Write</tt>
     */
    public EnumSet<Access> getAccessTypes()
    {
    	// A new set is built on each call, so changing the returned set does not affect this
    	// property.
    	EnumSet<Access> accessTypes = EnumSet.noneOf(Access.class);
    	for (Access key : this.accessors.keySet())
    		accessTypes.add(key);
    	
    	return accessTypes;
    }
	
    /**
     * Puts a new accessor into this mapping, from the access levels to public methods
     * that allow reading or writing
     * 
     * @param access The access level of the method
     * @param M The underlying method as collected by introspection
     */
    private void putAccessor(Access access, Method M)
    {
	   	 this.accessors.put(access, M);
   	}
    
    /** 
     * Sets the value for the given JavaBean to the specified value. This
     * uses the setter from {@link #accessors}. Any failure, including a missing
     * setter, is printed and rethrown wrapped in a <code>RuntimeException</code>.
     * 
     * @param bean The object being altered
     * @param value The value being set
     */
    public void write(TC bean, TP value)
    {
		try
		{
			Access write = Access.Write;
			// This checked exception is caught below and wrapped like any other failure.
			if (!accessors.containsKey(write))
				throw new MissingAccessorException(write, this);
			
			// Exceptions thrown by the setter arrive wrapped in InvocationTargetException, which
			// becomes the cause of the RuntimeException.
			accessors.get(write).invoke(bean, value);
		}
		catch (Throwable e)
		{	
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Gets the value of this property on the given bean using its getter.  Any failure,
     * including a missing getter, is rethrown wrapped in a <code>RuntimeException</code>.
     * 
     * @param bean The bean whose property is to be returned
     * @return The return value from the getter
     */
    public TP read(TC bean)
    {	
    	try
    	{
	    	Access read = Access.Read;
	    	if (!accessors.containsKey(read))
				throw new MissingAccessorException(read, this);
			
			// The cast is erased, so the getter's result is not checked against TP here; a
			// mismatch surfaces where the caller uses the value.
			@SuppressWarnings("unchecked")
			TP a = (TP) accessors.get(read).invoke(bean);
			
			return a;
		}
		catch (Throwable e)
		{	
			throw new RuntimeException(e);
		}
    }
    
    /**
	 * Defines an access type for this property which indicates whether it can be written,
     * read from, or accessed using both read and write.
     */
    public enum Access
    {
    	Read, Write;
    	
    	/**
    	 * Read access only
    	 */
    	public static final Set<Access> SET_READ = Collections.unmodifiableSet(EnumSet.of(Read));
    	
    	/**
    	 * Write access only
    	 */
    	public static final Set<Access> SET_WRITE = Collections.unmodifiableSet(EnumSet.of(Write));
    	
    	/**
    	 * Both read and write access
    	 */
    	public static final Set<Access> SET_READWRITE = Collections.unmodifiableSet(EnumSet.allOf(Access.class));
    	
    	/**
		 * Empty set
		 */
		private static final Set<Access> SET_NONE = Collections.unmodifiableSet(EnumSet.noneOf(Access.class));
    }
    
    /**
     * An exception class thrown when the mapping does not have an accessor established for
     * the given access type requested for the given property.
     */
    private static final class MissingAccessorException extends Exception
    {
		public MissingAccessorException(Access type, BeanProperty<?, ?> property)
		{
			// %S upper-cases the access name, giving for example "READ".
			super(String.format("No accessor method was defined for %S " +
					"au.com.melmeren.application.model.access, for " + property.getName() + ".", 
					type.toString()));
		}
    }
    
    /**
     * Kinds of bean accessor methods, identified by their name prefix.
     */
    private static enum AccessorKind
    {
    	Getter("get", Access.Read),
    	BooleanGetter("is", Access.Read),
    	Setter("set", Access.Write);
    	
    	private String prefix;
    	private Access access;
    	
    	private AccessorKind(String prefix, Access access)
    	{
    		this.prefix = prefix;
    		this.access = access;
    	}

		public Access getAccess()
		{
			return access;
		}

		public String getPrefix()
		{
			return prefix;
		}
    }
    
    /**
	 * Declares several {@link Property} definitions on a bean class.
	 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.TYPE })
    public static @interface Properties
    {
    	/**
    	 * The property definitions contained within this annotation container. For
    	 * details about each, see {@link Property}.
    	 */
    	Property[] value();
    }
    
    /**
	 * Declares the type of a property of a bean class by name, used in place of
	 * the type taken from its getters and setters.
	 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.TYPE })
    public static @interface Property
    {
    	/**
    	 * The name of the property
    	 */
    	String name();
    	
    	/**
    	 * The type of this property
    	 */
    	@SuppressWarnings("rawtypes")
		Class type();
    }
    
    /**
	 * An annotation that sets the index for this property on a getter or setter 
	 * method.  Annotation applies when collecting a set of properties from a bean
	 * class.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Index
	{
		/**
		 * The numeric index
		 */
		int index() default 0;
	}
	
	/**
	 * An annotation that excludes a getter or setter when collecting properties:
	 * always if no profile is named, otherwise when the requested profile is one
	 * of those named.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public static @interface Profiles
	{
		/**
		 * The name of a single profile.
		 */
		String profile() default "";
		
		/**
		 * The names of several profiles, in any order.
		 */
		String[] profiles() default {};
	}
}
