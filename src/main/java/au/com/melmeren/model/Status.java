package au.com.melmeren.model;

/**
 * The possible statuses of a managed entity.
 */
public enum Status
{
    /*
     * Currently active
     */
    ACTIVE,

    /*
     * Deleted
     */
    DELETED,

    /*
     * Created but not yet activated
     */
    PENDING_ACTIVATION;
}
