package au.com.melmeren.lang.exception;

/**
 * Thrown by an operation that is declared but has no implementation.
 */
public class NotImplementedException extends RuntimeException
{
    public NotImplementedException()
    {
        super("Not implemented");
    }
}
