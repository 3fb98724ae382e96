/*
 * Holds one parsed configuration response as immutable fields. These are: an optional landing page
 * and app link; suspension and country flags; a region trigger list and a distance value; extras
 * and segment ids; cooldown groups and an optional override; and delivery settings for region
 * exits. The static keys list names the twelve top-level keys recognised in a response, including
 * version2response and externalRegion, which have no field here. It is built once when the class
 * loads and cannot be modified.
 */
package com.calravik.retail.android.internal.config;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.Token;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ConfigResponse {
    public final Option<String> landingPage;
    public final Collection<RegionInfo> geotriggers;
    public final float distance;
    public final GeoPoint resendability;
    public final Option<Long> cooldownOverride;
    public final Option<String> applink;
    public final Option<Boolean> suspended;
    public final Map<String, String> extras;
    public final Collection<String> segmentIds;
    public final DeliverySettings regionExit;
    public final Collection<Token> cooldownGroups;
    public final Option<Boolean> country;

    // Keys recognised in the config response
    public static final List<String> keys;

    static {
        // The capacity matches the twelve entries added below.
        final List<String> list = new ArrayList<>(12);

        list.add("version2response");
        list.add("regionExit");
        list.add("cooldownGroups");
        list.add("cooldownOverride");
        list.add("landingPage");
        list.add("resendability");
        list.add("geotrigger");
        list.add("suspend");
        list.add("applink");
        list.add("segmentationIds");
        list.add("externalRegion");
        list.add("country");

        // Wrapped read-only, so adding to keys throws UnsupportedOperationException; the backing
        // list is not reachable from outside.
        keys = Collections.unmodifiableList(list);
    }

    public ConfigResponse(
            Option<String> landingPage, Collection<RegionInfo> geotriggers, GeoPoint resendability, float distance,
            Option<Long> cooldownOverride, Option<String> applink, Option<Boolean> suspended,
            Map<String, String> extras, Collection<String> segmentIds, DeliverySettings regionExit,
            Collection<Token> cooldownGroups, Option<Boolean> country) {
        this.landingPage = landingPage;
        this.geotriggers = geotriggers;
        this.resendability = resendability;
        this.distance = distance;
        this.applink = applink;
        this.suspended = suspended;
        this.extras = extras;
        this.cooldownOverride = cooldownOverride;
        this.segmentIds = segmentIds;
        this.regionExit = regionExit;
        this.cooldownGroups = cooldownGroups;
        this.country = country;
    }
}
