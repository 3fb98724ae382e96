package au.com.melmeren.application.model;

/**
 * How close a detected beacon is. The declaration order is the wire code (0 Unknown, 1 Immediate,
 * 2 Near, 3 Far), and BeaconFilter compares ordinals, so a reading passes when it is at or nearer
 * than the filter's proximity.
 */
public enum Proximity {
    Unknown,
    Immediate,
    Near,
    Far
}
