package au.com.melmeren.point.net.engine;

/**
 * Codes and timings of the location job.
 */
final class EngineConstants {
    /**
     * Values of the "location_service_code" extra that BluedotLocationBroadcastReceiver handles.
     * A missing extra reads as 0, so neither code may be 0.
     */
    static final int RESUME_UPDATE_CODE = 1;
    static final int STARVATION_CHECK_CODE = 2;

    /**
     * Location request intervals of the standard and the automotive mode, in milliseconds.
     */
    static final long STANDARD_INTERVAL_MS = 60_000L;
    static final long AUTOMOTIVE_INTERVAL_MS = 10_000L;

    /**
     * Without a fix for this long the updates count as starved and are requested again.
     */
    static final long STARVATION_TIMEOUT_MS = 5 * 60_000L;

    private EngineConstants() {
    }
}
