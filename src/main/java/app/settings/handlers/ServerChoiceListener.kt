/*
 * Saves the radio choice as main, reserve or test under the key server in the app's private
 * preferences each time the checked button changes.
 */
package app.settings.handlers

import android.content.Context
import android.widget.RadioGroup
import com.rennenix.zee.store.R
import com.rennenix.zee.store.activity.SettingsActivity

class ServerChoiceListener(private val activity: SettingsActivity) : RadioGroup.OnCheckedChangeListener {

        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            val sp = activity.getSharedPreferences("com.rennenix.zee.store", Context.MODE_PRIVATE)
            val editor = sp.edit()
            val choice = when (checkedId) {
                R.id.server_main -> "main"
                R.id.server_reserve -> "reserve"
                R.id.server_test -> "test"
                else -> null
            }
            // Unknown ids leave the stored server unchanged
            if (choice != null) {
                editor.putString("server", choice)
            }
            // apply runs even when nothing was put, so an unknown id commits an empty edit.
            editor.apply()
        }
}
