/*
 * Receives each parsed RuleSet that RulesDownloader applies, called on its IO dispatcher.
 */
package au.com.melmeren.point.background

import au.com.melmeren.ruleEngine.model.rule.RuleSet

interface RuleSetUpdateListener {
    fun onRulesUpdated(ruleSet: RuleSet)
}
