package au.com.melmeren.point.background

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers that background work runs on, handed in so that a test can run it on its own.
 * [dispatcher] is where results are handed back to listeners: the main thread.
 */
class DispatcherProvider(
    val dispatcher: CoroutineDispatcher = Dispatchers.Main,
    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
)
