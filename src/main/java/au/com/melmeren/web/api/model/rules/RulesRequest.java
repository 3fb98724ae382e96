package au.com.melmeren.web.api.model.rules;

import au.com.melmeren.model.geo.Point;
import au.com.melmeren.semaphore.model.request.BaseRequest;

/**
 * Asks the server for the rules around the device's position.
 */
public class RulesRequest extends BaseRequest {
    private RuleDetails ruleDetails;
    private Point devicePosition;
    private int maxFences;
    /**
     * Search radius around the device position, in meters; 0 leaves the choice to the server.
     */
    private double radius;

    public RuleDetails getRuleDetails() {
        return ruleDetails;
    }

    public void setRuleDetails(RuleDetails ruleDetails) {
        this.ruleDetails = ruleDetails;
    }

    public Point getDevicePosition() {
        return devicePosition;
    }

    public void setDevice(Point devicePosition) {
        this.devicePosition = devicePosition;
    }

    public int getMaxFences() {
        return maxFences;
    }

    public void setMaxFences(int maxFences) {
        this.maxFences = maxFences;
    }

    public double getRadius() {
        return radius;
    }
}
