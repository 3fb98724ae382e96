package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.net.engine.AppRunState
import au.com.melmeren.point.net.engine.AppState
import au.com.melmeren.point.net.engine.LocationPermission
import org.threeten.bp.Instant

internal data class AppStateEntity(
    val correspondingTriggerId: Long,
    val locationPermission: LocationPermission,
    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,
    val viewState: AppRunState,
    val foregroundServiceEnabled: Boolean
) {
    // Kept out of equals/hashCode/toString
    var rowId: Long = 0

    /**
     * Links the state to its trigger through correspondingTriggerId. rowId stays 0 until it is set
     * later.
     */
    constructor(correspondingTriggerId: Long, appState: AppState) : this(
        correspondingTriggerId,
        appState.locationPermission,
        appState.batteryLevel,
        appState.lastRuleUpdate,
        appState.viewState,
        appState.foregroundServiceEnabled
    )

    /**
     * Reverses the secondary constructor; the trigger link and rowId are not carried over.
     */
    fun toAppState() = AppState(
        locationPermission,
        batteryLevel,
        lastRuleUpdate,
        viewState,
        foregroundServiceEnabled
    )
}
