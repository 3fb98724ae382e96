/*
 * These are the callbacks PointTimers invokes when one of its delay timers expires.
 */
package au.com.melmeren.point.background

interface PointService {
    fun onTimeout()
    fun onAlternateTimeout()
}
