// Stand-in for the AppMetrica analytics SDK (the served one refuses the app's placeholder key): records what it is given.
package io.appmetrica.analytics

import android.app.Application
import android.content.Context

class AppMetricaConfig private constructor(val apiKey: String) {
    class Builder internal constructor(private val apiKey: String) {
        fun build() = AppMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object AppMetrica {
    @JvmStatic
    var config: AppMetricaConfig? = null
    @JvmStatic
    var autoTracking: Application? = null
    @JvmStatic
    val events = mutableListOf<Pair<String, String>>()

    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
        // Only stores the config, unlike AppMetrica, whose activate starts the SDK and its
        // reporting.
        this.config = config
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        autoTracking = application
    }

    @JvmStatic
    fun reportEvent(eventName: String, jsonValue: String) {
        events.add(eventName to jsonValue)
    }
}
