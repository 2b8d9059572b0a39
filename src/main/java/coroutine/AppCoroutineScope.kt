package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AppCoroutineScope {
    val instance = CoroutineScope(SupervisorJob())
}

object AppDispatchers {
    val background = Dispatchers.IO
}
