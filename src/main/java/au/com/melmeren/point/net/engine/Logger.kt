package au.com.melmeren.point.net.engine

/**
 * Both flags default to true, so log(message) records and publishes the message.
 */
public interface Logger {
    /**
     * This method is used to log a String that can then be analyzed using a publicly exposed
     * logger object.
     *
     * @param message The text message to be logged
     * @param recordEntry Determines if the text arg is going to be logged into a log file
     * @param publishEvent Determines if the text arg is going to be published
     */
    public fun log(message: String, recordEntry: Boolean = true, publishEvent: Boolean = true)
}
