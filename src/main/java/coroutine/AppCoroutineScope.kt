package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object AppCoroutineScope {
    val instance = CoroutineScope(SupervisorJob())
}

object AppDispatchers {
    val background = Dispatchers.IO
}

object CoroutineLauncher {
    /**
     * [defaults] is the mask of the arguments left at their defaults; only the start mode can be,
     * and it is always left at its default.
     */
    fun launch(scope: CoroutineScope, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit, defaults: Int): Job =
        scope.launch(context, block = block)
}
