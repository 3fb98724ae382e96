package au.com.melmeren.application.model.action;

import au.com.melmeren.ruleEngine.model.action.ActionBase;

import java.io.Serializable;
import java.util.Map;

/**
 * Action telling the application about a check-in, carrying the custom data set for the zone.
 */
public final class ApplicationNotificationAction extends ActionBase implements Serializable
{
    /**
     * Key/value pairs handed to the application; null when none were sent.
     */
    private Map<String, String> customData;

    public Map<String, String> getCustomData()
    {
        return customData;
    }

    public void setCustomData(Map<String, String> customData)
    {
        this.customData = customData;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(! (o instanceof ApplicationNotificationAction))
        {
            return false;
        }
        if(! super.equals(o))
        {
            return false;
        }
        ApplicationNotificationAction that = (ApplicationNotificationAction) o;
        return customData != null ? customData.equals(that.customData) : that.customData == null;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (customData != null ? customData.hashCode() : 0);
        return result;
    }
}
