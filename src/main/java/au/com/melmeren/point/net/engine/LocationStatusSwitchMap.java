package au.com.melmeren.point.net.engine;

/**
 * Maps LocationStatus ordinals to case numbers; other statuses stay 0.
 */
public final class LocationStatusSwitchMap {

    public static final int[] switchMap = new int[LocationStatus.values().length];
    static {
        switchMap[LocationStatus.VALID_LOCATION.ordinal()] = 1;
        switchMap[LocationStatus.TEMPO_TRACKING_EXPIRED.ordinal()] = 2;
    }
}
