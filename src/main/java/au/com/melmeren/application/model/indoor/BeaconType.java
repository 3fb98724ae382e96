package au.com.melmeren.application.model.indoor;

/**
 * The platforms a beacon advertises for. The declaration order is the wire code: 0 IOS,
 * 1 Android, 2 Both.
 */
public enum BeaconType {
    IOS,
    Android,
    Both
}
