package au.com.melmeren.model

import com.squareup.moshi.JsonClass

/**
 * ```
 * Entity for storing the SDK configuration served by the remote config endpoint.
 * ```
 * Every value has a default, used when the key is absent from the served JSON. Distances are in
 * meters and durations in seconds.
 */
@JsonClass(generateAdapter = true)
public data class RemoteConfig(
    /** Whether the SDK writes its log file. */
    public val applicationLoggingEnabled: Boolean = false,
    public val beaconActivationCoefficient: Double = 1.0,
    /** Distance to the nearest zone beyond which beacon scanning can go low. */
    public val beaconActivationDistance: Double = 500.0,
    public val beaconCooloffCycleSecs: Int = 60,
    public val beaconDiscoveyCycleSecs: Int = 10,
    /** Distance travelled after which the distances to beacons are evaluated again. */
    public val beaconReevaluationDistance: Double = 100.0,
    public val checkoutDistanceAccuracy: Double = 0.0,
    public val checkoutTimeAccuracy: Double = 0.0,
    public val enableAlarmClock: Boolean = false,
    public val filteringEnabled: Boolean = true,
    public val heartbeat: HeartBeatConfig? = null,
    public val tempo: TempoConfig = TempoConfig(),
    public val trackingOnGpsAccuracyThreshold: Double = 0.0,
    public val triggeringOnGpsAccuracyThreshold: Double = 0.0,
    public val triggeringOnWifiAccuracyThreshold: Double = 0.0,
    public val useCaseType: UseCaseType = UseCaseType.DEFAULT,
    /** Seconds after which the config is fetched again. */
    public val remoteConfigUpdateInterval: Int = 86400
) {
    public fun isLogEnabled(): Boolean = applicationLoggingEnabled

    public fun getSafelyGoLowDistance(): Double = beaconActivationDistance

    public fun getTriggerThreshold(): Double = beaconReevaluationDistance

    public fun getTempoConfig(): TempoConfig = tempo

    public fun nextUpdateDelaySeconds(): Long = remoteConfigUpdateInterval.toLong()
}
