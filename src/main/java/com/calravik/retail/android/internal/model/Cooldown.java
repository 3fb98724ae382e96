/*
 * Value pairing a group name with a cooldown length in seconds. Two instances are equal when both
 * parts match, and the hash combines the same two parts.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.di.StringBuilders;

public final class Cooldown {
    public final int cooldownSeconds;
    public final String groupName;

    /**
     * groupName must be non-null, because equals and hashCode call methods on it.
     */
    public Cooldown(String groupName, int cooldownSeconds) {
        this.groupName = groupName;
        this.cooldownSeconds = cooldownSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Cooldown cooldown = (Cooldown) o;

        // Names are compared first, and the seconds only when the names match.
        if (!groupName.equals(cooldown.groupName)) return false;
        return cooldownSeconds == cooldown.cooldownSeconds;

    }

    @Override
    public int hashCode() {
        int result = groupName.hashCode();
        result = 31 * result + cooldownSeconds;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = StringBuilders.newStringBuilder("Cooldown{");
        sb.append("cooldownSeconds=").append(cooldownSeconds);
        sb.append(", groupName='").append(groupName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
