package au.com.melmeren.model;

/**
 * The "heartbeat" section of the remote config. The SDK reads none of its values, so it keeps
 * none; Moshi skips the section's keys when reading.
 */
public final class HeartBeatConfig {
}
