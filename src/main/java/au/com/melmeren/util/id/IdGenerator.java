package au.com.melmeren.util.id;

/**
 * Source of unique identifiers for new objects.
 */
public interface IdGenerator
{
    /**
     * @return a new identifier, different from every one returned before
     */
    String generate();
}
