/*
 * Invoking this object calls engine.addZoneForMrt with the rule's zone ID and the value
 * zoneTimestamp holds at call time. Any change to that shared LongRef before invocation is
 * therefore used.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.ruleEngine.model.rule.Rule
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

internal class RuleDispatchLambda(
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
