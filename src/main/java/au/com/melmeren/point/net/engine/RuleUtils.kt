package au.com.melmeren.point.net.engine

import au.com.melmeren.application.model.action.ApplicationNotificationAction
import au.com.melmeren.application.model.action.ZoneCheckInOutAction
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.ruleEngine.model.filter.Criterion
import au.com.melmeren.ruleEngine.model.filter.RuleFilter
import au.com.melmeren.ruleEngine.model.filter.impl.FilterGroup
import au.com.melmeren.ruleEngine.model.filter.impl.TimeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.TimeRangeFilter
import au.com.melmeren.ruleEngine.model.rule.Rule

internal object RuleUtils {

    /**
     * findNotificationAction method extract a [ApplicationNotificationAction] from a [Rule]
     * if it does exist
     */
    @JvmStatic
    fun findNotificationAction(rule: Rule?): ApplicationNotificationAction? {
        // Only the first notification action counts; null when the rule, its actions or a match is
        // missing.
        return rule?.actions?.firstOrNull { it is ApplicationNotificationAction } as? ApplicationNotificationAction
    }

    /**
     * collectGeoFilters collects the fence and beacon filters of the [Rule],
     * including those nested in filter groups
     */
    @JvmStatic
    fun collectGeoFilters(rule: Rule?): Set<Criterion> {
        // Being a set, a filter reached through more than one group is kept once, by its equals
        // and hashCode.
        val filters: MutableSet<Criterion> = HashSet()
        rule?.filter?.let {
            addGeoFilters(it, filters)
        }
        return filters
    }

    /**
     * It collects the time and time range filters of the [Rule],
     * including those nested in filter groups
     */
    @JvmStatic
    fun collectLeafFilters(rule: Rule?): Set<RuleFilter> {
        val filters: MutableSet<RuleFilter> = HashSet()
        rule?.filter?.let {
            addLeafFilters(it, filters)
        }
        return filters
    }

    /**
     * It returns the first [ZoneCheckInOutAction] of a [Rule] instance, otherwise
     * returns null
     */
    @JvmStatic
    fun findZoneCheckInOutAction(rule: Rule?): ZoneCheckInOutAction? {
        return rule?.actions?.firstOrNull { it is ZoneCheckInOutAction } as? ZoneCheckInOutAction
    }

    /**
     * It verifies if exists a [ZoneCheckInOutAction] within the [Rule] to represent a check out
     */
    @JvmStatic
    fun isZoneCheckOut(rule: Rule?): Boolean {
        // Reads only the first ZoneCheckInOutAction; gives false when there is no rule, no actions
        // or no such action.
        return rule?.actions?.firstOrNull { it is ZoneCheckInOutAction }
            ?.let { (it as ZoneCheckInOutAction).isCheckOut }
            ?: false
    }

    /**
     * It retrieves the suppression seconds of the [ZoneCheckInOutAction] within the [Rule], or 0 if there is none
     */
    @JvmStatic
    fun getSuppressionSeconds(rule: Rule?): Double {
        // The suppression value is widened to Double, and 0.0 means no ZoneCheckInOutAction was
        // found.
        return rule?.actions?.firstOrNull { it is ZoneCheckInOutAction }
            ?.let { (it as ZoneCheckInOutAction).suppressionSeconds.toDouble() }
            ?: 0.0
    }

    /**
     * It retrieves the ID of the zone to be used along with [ZoneCheckInOutAction]
     */
    @JvmStatic
    fun getZoneId(rule: Rule?): String {
        // An empty string means no ZoneCheckInOutAction, so it reads the same as an empty zone id.
        return rule?.actions?.firstOrNull { it is ZoneCheckInOutAction }
            ?.let { (it as ZoneCheckInOutAction).zoneId }
            ?: ""
    }

    /**
     * It retrieves the name of the zone to be used along with [ZoneCheckInOutAction]
     */
    @JvmStatic
    fun getZoneName(rule: Rule?): String {
        return rule?.actions?.firstOrNull { it is ZoneCheckInOutAction }
            ?.let { (it as ZoneCheckInOutAction).zoneName }
            ?: ""
    }

    private fun addLeafFilters(filter: RuleFilter, filters: MutableSet<RuleFilter>) {
        // Groups are searched at any depth but never added themselves, and all other filter types
        // are skipped.
        when (filter) {
            is TimeFilter -> filters.add(filter)
            is TimeRangeFilter -> filters.add(filter)
            is FilterGroup -> filter.filters.forEach { addLeafFilters(it, filters) }
        }
    }

    private fun addGeoFilters(filter: RuleFilter, filters: MutableSet<Criterion>) {
        // Same walk as addLeafFilters, but it keeps only fence and beacon filters.
        when (filter) {
            is FenceFilter -> filters.add(filter)
            is BeaconFilter -> filters.add(filter)
            is FilterGroup -> filter.filters.forEach { addGeoFilters(it, filters) }
        }
    }
}
