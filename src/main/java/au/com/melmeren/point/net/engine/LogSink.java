package au.com.melmeren.point.net.engine;

/**
 * Receives the lines SdkLogger writes to the console.
 */
interface LogSink {
    void write(String line);
}
