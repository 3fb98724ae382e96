/*
 * Callback contract for receiving a BDError through onError.
 */
package au.com.melmeren.point.net.engine

interface ErrorCallback {
    fun onError(error: BDError)
}
