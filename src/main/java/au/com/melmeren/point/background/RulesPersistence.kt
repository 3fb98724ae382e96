/*
 * Saves, loads and clears a rules string with its expiry, which RulesDownloader passes as epoch
 * seconds.
 */
package au.com.melmeren.point.background

interface RulesPersistence {
    data class RulesWithExpiry(
        val rulesString: String,
        val expirySeconds: Long
    )
    fun clearRules()
    fun saveRules(rulesString: String, expirySeconds: Long)
    fun loadRules(): RulesWithExpiry?
}
