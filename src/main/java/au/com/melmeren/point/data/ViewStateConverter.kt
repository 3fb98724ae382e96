/*
 * Stores AppRunState as text: formatting uses toString, and parsing looks the value up with
 * valueOf.
 */
package au.com.melmeren.point.data

import au.com.melmeren.point.net.engine.AppRunState

internal class ViewStateConverter {

    fun parseViewState(value: String): AppRunState = AppRunState.valueOf(value)

    fun formatViewState(viewState: AppRunState): String = viewState.toString()
}
