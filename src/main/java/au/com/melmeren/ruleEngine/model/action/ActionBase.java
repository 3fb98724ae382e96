/*
 * Stores an optional action name and description on top of ManagedObject state. equals and
 * hashCode both combine the superclass result with these two fields, so equal actions hash alike.
 */
package au.com.melmeren.ruleEngine.model.action;

import au.com.melmeren.model.ManagedObject;

import java.io.Serializable;

/**
 * Convenient base class for Actions providing an action name and description.
 *
 */
public abstract class ActionBase
        extends ManagedObject
        implements Action, Serializable {

    /**
     * Name of action
     */
    private String actionName = null;

    private String description = null;

    @Override
    public boolean equals(Object o) {
        if( this == o) {
            return true;
        }
        if( !(o instanceof ActionBase) ) {
            return false;
        }
        if( !super.equals(o) ) {
            return false;
        }
        ActionBase that = (ActionBase) o;
        // Two null names, or two null descriptions below, count as equal.
        if( actionName != null ? !actionName.equals(that.actionName) : that.actionName != null ) {
            return false;
        }
        if(description != null ? !description.equals(that.description) : that.description != null) {
            return false;
        }
        return true;
    }

    public String getActionName() {
        return actionName;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (actionName != null ? actionName.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }

    /**
     * Both setters change fields used by hashCode. Changing them while the action sits in a
     * hash-based collection leaves it filed under its old hash.
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
