package touch

import com.rennenix.zee.store.activity.MainActivity
import config.AppConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The startup step: reads the store's startup config, a JSON object. execute() blocks,
 * so it runs on the background dispatcher.
 */
class StartupConfigLoader(val activity: MainActivity) : suspend () -> JSONObject {
    override suspend fun invoke(): JSONObject {
        val request = Request.Builder().url(AppConfig.URL + "config.json").build()
        OkHttpClient().newCall(request).execute().use { response ->
            return JSONObject(response.body!!.string())
        }
    }
}
