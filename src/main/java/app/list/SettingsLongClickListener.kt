package app.list

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

/**
 * A long click on an installed row opens the app's details in the system settings.
 */
class SettingsLongClickListener(
    val isInstalled: Boolean,
    val adapter: AppListAdapter,
    val name: String,
    val packageName: String
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        if (!isInstalled) return false
        adapter.context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        return true
    }
}
