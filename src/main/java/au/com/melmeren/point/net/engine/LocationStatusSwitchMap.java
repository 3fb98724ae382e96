package au.com.melmeren.point.net.engine;

/**
 * Maps LocationFilterResult ordinals to case numbers; other statuses stay 0.
 */
public final class LocationStatusSwitchMap {

    public static final int[] switchMap = new int[LocationFilterResult.values().length];
    static {
        switchMap[LocationFilterResult.VALID_LOCATION.ordinal()] = 1;
        switchMap[LocationFilterResult.TEMPO_TRACKING_EXPIRED.ordinal()] = 2;
    }
}
