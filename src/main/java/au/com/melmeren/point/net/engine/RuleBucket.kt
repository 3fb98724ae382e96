package au.com.melmeren.point.net.engine

import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.ruleEngine.model.filter.Criterion
import au.com.melmeren.ruleEngine.model.rule.Rule

/**
 * Defines a bucket of rules that share the same identifier. The intent is to use this buckets to
 * temporarily store all rules, spatial objects and filters related to a given rule identifier.
 */
internal class RuleBucket(val ruleId: String) {

    /**
     * Sets drop duplicates, and the add methods return false for an item already present. Getters
     * return toSet copies, so later adds or clear leave copies already handed out unchanged.
     */
    private val spatialObjects = mutableSetOf<ISpatialObject>()
    private val filters = mutableSetOf<Criterion>()
    private val rules = mutableSetOf<Rule>()

    /**
     * Returns a Set<ISpatialObject> of all the spatial objects included in the bucket. This set cannot
     * be modified.
     */
    fun getSpatialObjects() = spatialObjects.toSet()

    /**
     * Returns a Set<Criterion> of all the filters included in the bucket. This set cannot
     * be modified.
     */
    fun getFilters() = filters.toSet()

    /**
     * Adds a spatial object to the internal collection.
     */
    fun addSpatialObject(spatialObject: ISpatialObject) = spatialObjects.add(spatialObject)

    /**
     * Adds a filter to the internal collection
     */
    fun addFilter(filter: Criterion) = filters.add(filter)

    /**
     * Return a Set<Rule> of all the rules included in the bucket. This set cannot
     * be modified.
     */
    fun getRules() = rules.toSet()

    /**
     * Adds a rule to the internal collection
     */
    fun addRule(rule: Rule) = rules.add(rule)

    /**
     * Method that defines whether the current bucket has all the fields already set up.
     */
    fun isComplete(): Boolean {
        // A bucket missing any one of the three kinds is incomplete, however full the others are.
        return spatialObjects.isNotEmpty() &&
            filters.isNotEmpty() &&
            rules.isNotEmpty()
    }

    /**
     * Clears all the bucket's data.
     */
    fun clear() {
        // ruleId is kept and only the contents are emptied, so the bucket can be refilled for the
        // same rule.
        spatialObjects.clear()
        filters.clear()
        rules.clear()
    }
}
