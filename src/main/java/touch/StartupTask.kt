package touch

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs the startup step and hands its config to [callback] on the main thread, as the callback
 * touches views. A config that can't be had counts as empty, so the startup still goes on to the
 * catalog fetch, which shows the request panel.
 */
class StartupTask(
    private val starter: StartupConfigLoader,
    private val callback: (JSONObject) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val config = try {
            starter()
        } catch (e: Exception) {
            Log.e("LASLog", "Startup config not loaded", e)
            JSONObject()
        }
        withContext(Dispatchers.Main) { callback(config) }
    }
}
