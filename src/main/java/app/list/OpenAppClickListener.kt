package app.list

import android.view.View

/**
 * Opens an installed app through its launch intent; a row that is not installed does nothing.
 */
class OpenAppClickListener(
    val isInstalled: Boolean,
    val adapter: AppListAdapter,
    val packageName: String,
    val name: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!isInstalled) return
        val intent = adapter.context.packageManager.getLaunchIntentForPackage(packageName) ?: return
        adapter.context.startActivity(intent)
    }
}
