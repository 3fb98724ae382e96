/*
 * Serializable set of trigger entries with a trigger type, shared properties and a oneShot flag.
 * The constructor copies each entry into its own HashMap, so later changes to the caller's maps do
 * not reach entries.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.TriggerType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class TriggerSet implements Serializable {
    public final ArrayList<HashMap<String, String>> entries;
    public final TriggerType triggerType;
    public final Map<String, String> properties;
    public final boolean oneShot;

    public TriggerSet(Collection<Map<String, String>> entries, TriggerType triggerType, Map<String, String> properties, boolean oneShot) {
        // Concrete ArrayList and HashMap types keep the copied entries serializable.
        ArrayList<HashMap<String, String>> copy = new ArrayList<HashMap<String, String>>();
        for (Map<String, String> entry : entries) {
            copy.add(new HashMap<String, String>(entry));
        }
        this.entries = copy;
        this.triggerType = triggerType;
        // Unlike entries, properties is stored as given, not copied.
        this.properties = properties;
        // the oneShot argument is stored as given
        this.oneShot = oneShot;
    }
}
