package au.com.melmeren.model

import com.squareup.moshi.Json

/**
 * Entity for storing Use-Case types.
 */
public enum class UseCaseType {
  /**
   * Use-Case type for Automotive.
   */
  @Json(name = "Automotive") AUTOMOTIVE,

  /**
   * Use-Case type for Retail.
   */
  @Json(name = "Retail") RETAIL,

  /**
   * Use-Case type for Default.
   */
  @Json(name = "Default") DEFAULT
}
