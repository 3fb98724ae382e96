/*
 * Immutable description of one region trigger from a configuration response: its name, type,
 * integer priority and string properties, all stored as given.
 */
package com.calravik.retail.android.internal.config;

import java.util.Map;

public final class RegionInfo {
    public final String name;
    public final String type;
    public final int priority;
    public final Map<String, String> properties;

    public RegionInfo(String name, String type, int priority, Map<String, String> properties) {
        this.name = name;
        this.type = type;
        this.priority = priority;
        this.properties = properties;
    }
}
