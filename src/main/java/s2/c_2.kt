// kotlinx-coroutines-android's HandlerContext (internal) under its shrunk name, made through the public factory.
package s2

import android.os.Handler
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

fun c_2(handler: Handler): HandlerDispatcher = handler.asCoroutineDispatcher()
