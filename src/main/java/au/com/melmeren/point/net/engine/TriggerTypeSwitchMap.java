/*
 * Translates trigger event type ordinals into case numbers 1 to 4 for switch statements; any other
 * type keeps the array default of 0.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.model.TriggerEvent;

public final class TriggerTypeSwitchMap {

    public static final int[] switchMap = new int[TriggerEvent.Type.values().length];
    static {
        switchMap[TriggerEvent.Type.SDK_INIT.ordinal()] = 1;
        switchMap[TriggerEvent.Type.SDK_RESET.ordinal()] = 2;
        switchMap[TriggerEvent.Type.GEO_TRIGGER_START.ordinal()] = 3;
        switchMap[TriggerEvent.Type.GEO_TRIGGER_STOP.ordinal()] = 4;
    }
}
