/*
 * Action that describes entering or leaving a zone: the zone's id, name and description, a
 * check-out flag, a notify-application flag, a suppression time in seconds and a set of rules.
 * equals requires the exact same runtime class and never calls super.equals, so base-class fields
 * are left out of equality. hashCode covers the same seven fields as equals, which keeps equal
 * objects hashing equal.
 */
package au.com.melmeren.application.model.action;

import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.ruleEngine.model.action.ActionBase;
import au.com.melmeren.ruleEngine.model.rule.Rule;
import au.com.melmeren.util.HashUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class ZoneCheckInOutAction extends ActionBase implements Serializable
{
    @Getter
    @Setter
    private String zoneId;

    @Getter
    @Setter
    private boolean checkOut;

    /**
     * Only setters are generated for notifyApplication and zoneDescription; there is no getter for
     * either.
     */
    @Setter
    private boolean notifyApplication;

    @Getter
    @Setter
    private String zoneName;

    @Getter
    @Setter
    private double suppressionSeconds;

    @Setter
    private String zoneDescription;

    /**
     * Starts as an empty HashSet and has no accessor in this class. Its contents are compared
     * through EqualityUtils and hashed through HashUtil.
     */
    private Set<Rule> suppressRules = new HashSet<>();

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        // A getClass comparison rather than instanceof, so an instance of a subclass is never
        // equal to an instance of this class.
        if(o == null || ZoneCheckInOutAction.class != o.getClass())
        {
            return false;
        }

        ZoneCheckInOutAction that = (ZoneCheckInOutAction) o;

        if(checkOut != that.checkOut)
        {
            return false;
        }
        if(notifyApplication != that.notifyApplication)
        {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the doubleToLongBits hash below.
        if(Double.compare(that.suppressionSeconds, suppressionSeconds) != 0)
        {
            return false;
        }
        if(suppressRules != null ? ! EqualityUtils.areEqual(suppressRules, that.suppressRules) : that.suppressRules != null)
        {
            return false;
        }
        if(zoneId != null ? ! zoneId.equals(that.zoneId) : that.zoneId != null)
        {
            return false;
        }
        if(zoneName != null ? ! zoneName.equals(that.zoneName) : that.zoneName != null)
        {
            return false;
        }
        return zoneDescription != null ? zoneDescription.equals(that.zoneDescription) : that.zoneDescription == null;

    }

    @Override
    public int hashCode()
    {
        int result = 0;
        result = 31 * result + (checkOut ? 1 : 0);
        result = 31 * result + (notifyApplication ? 1 : 0);
        result = 31 * result + (suppressRules != null ? HashUtil.hashOf(suppressRules) : 0);
        // Folds the double's 64-bit pattern into an int by XORing its high and low halves.
        long temp = Double.doubleToLongBits(suppressionSeconds);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + (zoneId != null ? zoneId.hashCode() : 0);
        result = 31 * result + (zoneName != null ? zoneName.hashCode() : 0);
        result = 31 * result + (zoneDescription != null ? zoneDescription.hashCode() : 0);
        return result;
    }
}
