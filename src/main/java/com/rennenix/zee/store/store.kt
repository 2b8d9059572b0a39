/*
 * Sets up process-wide state when the application starts. It loads the native store library,
 * activates AppMetrica with automatic activity tracking, sets night mode to follow the system and
 * asks every registered activity to refresh. It then writes first-run defaults and finally applies
 * the stored server choice.
 */
package com.rennenix.zee.store

import android.app.Activity
import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import android.content.SharedPreferences
import base.ActivityRegistry
import base.Refreshable
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import app.util.CompatHelper

class store : Application(){
    override fun onCreate() {
        super.onCreate()
        // loadLibrary throws UnsatisfiedLinkError if the library cannot be found, which stops
        // application start before anything below runs.
        System.loadLibrary("store")
        val config = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        AppMetrica.activate(this,config)
        AppMetrica.enableActivityAutoTracking(this)

        // Setting the mode before refreshing makes a repeat call skip this block.
        if (ActivityRegistry.mode != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            ActivityRegistry.mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            // The registry is walked under its lock. get() on an entry can return null, and such
            // entries are skipped; every entry that is not null must also be Refreshable, or the
            // cast throws.
            synchronized(ActivityRegistry.lock) {
                val iterator = ActivityRegistry.instances.iterator()
                while (iterator.hasNext()) {
                    val activityRegistry: ActivityRegistry? = iterator.next()
                        .get()
                    if (activityRegistry != null) {
                        (activityRegistry as Refreshable).refresh(true, true)
                    }
                }
            }
        }

        val prefs: SharedPreferences =
            getSharedPreferences("com.rennenix.zee.store", Activity.MODE_PRIVATE)
        val isFirstRun = prefs.getBoolean("isFirstRun", true)
        // A missing key defaults to true, so a fresh install writes three defaults once, and later
        // launches keep whatever values are stored.
        if (isFirstRun) {
            getSharedPreferences("com.rennenix.zee.store", Activity.MODE_PRIVATE)
                .edit().putBoolean("isFirstRun", false).apply()
            getSharedPreferences("com.rennenix.zee.store", Activity.MODE_PRIVATE)
                .edit().putBoolean("isConflicts", false).apply()
            getSharedPreferences("com.rennenix.zee.store", Activity.MODE_PRIVATE)
                .edit().putString("server", "main").apply()
        }
        // Runs on every launch, after the defaults, so on the first run it sees server set to
        // "main".
        CompatHelper.applyServer(this)
    }
}
