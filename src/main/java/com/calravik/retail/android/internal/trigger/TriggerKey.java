/*
 * A value key combining an inside flag with an optional region id and group id. Two keys are equal
 * when all three match, and equal keys share a hash code, so instances can serve as map or set
 * keys.
 */
package com.calravik.retail.android.internal.trigger;

import com.calravik.retail.android.internal.util.Option;

public final class TriggerKey {
    public final boolean inside;
    public final Option<String> regionId;
    public final Option<String> groupId;

    public TriggerKey(boolean inside, Option<String> regionId, Option<String> groupId) {
        this.inside = inside;
        this.regionId = regionId;
        this.groupId = groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TriggerKey that = (TriggerKey) o;

        if (inside != that.inside) return false;
        // Null ids are handled here, so two keys whose ids are both null compare equal.
        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
        return !(regionId != null ? !regionId.equals(that.regionId) : that.regionId != null);
    }

    @Override
    public int hashCode() {
        // Example: inside true with both ids null gives 1, then 31 * 1 = 31, then 31 * 31 = 961.
        int result = (inside ? 1 : 0);
        result = 31 * result + (regionId != null ? regionId.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        return result;
    }
}
