package au.com.melmeren.point;

import java.util.List;

import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.ZoneInfo;

/**
 * Receives the state of the point service: started, stopped, errors and rule updates. Added
 * through ServiceManager.addBlueDotPointServiceStatusListener; an Application that implements it
 * is added on its own.
 */
public interface ServiceStatusListener {

    /**
     * The service has started.
     */
    void onBlueDotPointServiceStartedSuccess();

    /**
     * The service reports an error; a fatal one stops it.
     */
    void onBlueDotPointServiceError(BDError error);

    /**
     * The service has stopped.
     */
    void onBlueDotPointServiceStop();

    /**
     * New rules have arrived; the zones they define.
     */
    void onRuleUpdate(List<ZoneInfo> zones);
}
