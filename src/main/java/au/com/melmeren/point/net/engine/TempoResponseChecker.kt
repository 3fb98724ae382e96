/*
 * Returns true only when a TEMPO_UPDATE event got a Failure whose code is the string "404".
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.point.data.Outcome
import au.com.melmeren.point.model.TriggerEvent

fun isTempoUpdateNotFound(result: Outcome, eventType: TriggerEvent.Type): Boolean =
    eventType == TriggerEvent.Type.TEMPO_UPDATE && (result is Outcome.Failure && result.code == "404")
