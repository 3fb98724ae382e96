package au.com.melmeren.point.net.engine

/**
 * Accuracy class of a location fix. A HIGH fix is one whose accuracy lies within the Wi-Fi
 * triggering threshold of the remote config; every other fix is LOW.
 */
internal enum class AccuracyLevel {
    LOW,
    HIGH
}
