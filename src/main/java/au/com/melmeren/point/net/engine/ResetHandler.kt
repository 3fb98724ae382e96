package au.com.melmeren.point.net.engine

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Starts [ResetAllAndNotify] off the calling thread; the receiver hears the result on Main.
 */
internal class ResetHandler {
    fun reset(context: Context, receiver: ResetResultReceiver) {
        GlobalScope.launch(Dispatchers.IO) {
            ResetAllAndNotify(context, receiver).resetAll()
        }
    }
}
