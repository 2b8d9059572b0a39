package com.rennenix.zee.store.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import app.settings.handlers.ServerChoiceListener
import app.settings.handlers.SettingsActionListener
import app.settings.handlers.SettingsResultListener
import androidx.appcompat.app.AppCompatActivity
import com.rennenix.zee.store.R
import java.util.Locale
import java.util.TimeZone

/**
 * Server choice, shortcuts to the system settings screens and the diagnostics report. OK returns
 * RESULT_OK to MainActivity (request 100), which then reloads the catalog from the chosen server.
 */
class SettingsActivity : AppCompatActivity() {

    // Locale settings (action 3) return through branch 1 (system language), date settings
    // (action 4) through branch 0 (timezone).
    val localeSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), SettingsResultListener(this, 1))
    val dateSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), SettingsResultListener(this, 0))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val server = getSharedPreferences("com.rennenix.zee.store", Context.MODE_PRIVATE).getString("server", "main")
        val serverGroup = findViewById<RadioGroup>(R.id.serverGroup)
        serverGroup.check(
            when (server) {
                "reserve" -> R.id.server_reserve
                "test" -> R.id.server_test
                else -> R.id.server_main
            }
        )
        serverGroup.setOnCheckedChangeListener(ServerChoiceListener(this))

        // The index in this list is the SettingsActionListener type.
        val actions = intArrayOf(R.id.settingsOk, R.id.settingsSystem, R.id.settingsAppDetails, R.id.settingsLocale,
            R.id.settingsDate, R.id.settingsInputMethod, R.id.settingsDiagnostics)
        for (type in actions.indices) {
            findViewById<View>(actions[type]).setOnClickListener(SettingsActionListener(this, type))
        }
    }

    fun showTimezone() {
        findViewById<TextView>(R.id.timezone).text = getString(R.string.settings_timezone, TimeZone.getDefault().id)
    }

    fun showSystemLanguage() {
        findViewById<TextView>(R.id.systemLanguage).text = getString(R.string.settings_language, Locale.getDefault().displayLanguage)
    }
}
