/*
 * Downloads the apps JSON, then on the main thread passes the response and body to loadApps, or
 * shows the request panel if an IOException occurs. FetchAppsCoroutine wraps this as a suspend
 * block that can be launched.
 */
package app.settings.handlers

import config.AppConfig
import com.rennenix.zee.store.activity.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

suspend fun CoroutineScope.fetchApps(activity: MainActivity) {
    try {
        val httpClient = OkHttpClient()
        val request = Request.Builder().url(AppConfig.URL + "/apps_prod.json").build()
        // execute() blocks the current thread, so the caller's dispatcher decides where the
        // network call runs.
        val response = httpClient.newCall(request).execute()
        // string() does I/O, so the body is read before switching to Main.
        val body = response.body?.string()
        launch(Dispatchers.Main) { loadApps(response, body, activity) }
    } catch (e: IOException) {
        launch(Dispatchers.Main) {
            activity.showRequestPanel()
            e.printStackTrace()
        }
    }
}

/**
 * The coroutine block around fetchApps that callers launch.
 */
class FetchAppsCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = scope.fetchApps(activity)
}
