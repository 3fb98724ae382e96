package au.com.melmeren.point.data.dbmodel

import androidx.room.Entity
import androidx.room.PrimaryKey
import au.com.melmeren.point.net.engine.AppRunState
import au.com.melmeren.point.net.engine.AppState
import au.com.melmeren.point.net.engine.LocationPermission
import org.threeten.bp.Instant

@Entity(tableName = "app_state")
data class AppStateEntity(
    val correspondingTriggerId: Long,
    val locationPermission: LocationPermission,
    val batteryLevel: Int,
    val lastRuleUpdate: Instant?,
    val viewState: AppRunState,
    val foregroundServiceEnabled: Boolean
) {
    // Kept out of equals/hashCode/toString
    @PrimaryKey(autoGenerate = true)
    var appStateId: Long = 0

    /**
     * Links the state to its trigger through correspondingTriggerId. appStateId stays 0 until it is
     * set later.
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
     * Reverses the secondary constructor; the trigger link and appStateId are not carried over.
     */
    fun toAppState() = AppState(
        locationPermission,
        batteryLevel,
        lastRuleUpdate,
        viewState,
        foregroundServiceEnabled
    )
}
