/*
 * Invoking this object passes the rule's zone ID to engine.addZoneForMrt. The expiry is read from
 * the shared LongRef zoneTimestamp at the moment of the call, not at construction.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.ruleEngine.model.rule.Rule
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

internal class RuleDispatchRetryLambda(
    private val rule: Rule,
    private val zoneTimestamp: Ref.LongRef,
    private val engine: GeoZoneEngine,
    private val timestamp : Long,
    private val continuation: Continuation<*>
) {
    operator fun invoke() {
        engine.addZoneForMrt(
            zoneId = RuleUtils.getZoneId(rule),
            expiry = zoneTimestamp.element
        )
    }
}
