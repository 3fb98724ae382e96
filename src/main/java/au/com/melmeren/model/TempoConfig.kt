package au.com.melmeren.model

import com.squareup.moshi.JsonClass

/**
 * ```
 * Entity for storing Tempo Configuration details.
 * ```
 *
 */
@JsonClass(generateAdapter = true)
public data class TempoConfig   /**
 *
 * @param tempoTimeoutPeriod: TimeOut period for Tempo.
 * @param tempoUpdateInterval: Update frequency of Tempo.
 */
public constructor(
  /**
   * TimeOut period for Tempo
   */
  public val tempoTimeoutPeriod: Int = 1800,
  /**
   * Update Frequency of Tempo
   */
  public val tempoUpdateInterval: Int = 60
) {
  /**
   * Window in seconds within which a tempo location counts as fresh; the update interval.
   */
  public fun getFreshLocationDeviationSeconds(): Long = tempoUpdateInterval.toLong()

  /**
   * Seconds after which tempo tracking expires; the timeout period.
   */
  public fun getLocationsExpirySeconds(): Long = tempoTimeoutPeriod.toLong()
}
