/*
 * Runs when a launched settings page returns, whatever the result. Type 0 refreshes the timezone
 * and any other type refreshes the system language; both then recreate the activity so that it
 * rebuilds.
 */
package app.settings.handlers

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.rennenix.zee.store.activity.SettingsActivity

class SettingsResultListener(
    private val activity: SettingsActivity,
    private val type: Int
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {

        when (type) {

            0 -> {
                activity.showTimezone()
                activity.recreate()
            }

            else -> {
                activity.showSystemLanguage()
                activity.recreate()
            }
        }
    }
}
