package au.com.melmeren.model;

/**
 * Providing further semantics to the definition of model objects.
 * 
 * @param <TM> The class for which this model activity is applicable
 */
public interface Entity<TM extends Entity<TM>>
{
	// Currently only used as a marker interface
}
