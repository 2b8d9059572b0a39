package app.list

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.banner.AppChecker

/**
 * Starts the uninstall of an installed app under request code 6379. The package is remembered in
 * AppChecker.selectedPackage, so a confirmed result can drop its adaptVersions entry.
 */
class DeleteClickListener(
    val isInstalled: Boolean,
    val name: String,
    val packageName: String,
    val adapter: AppListAdapter,
    val holder: ItemViewHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!isInstalled) return
        AppChecker.getInstance().selectedPackage = packageName
        val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$packageName"))
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
        (adapter.context as Activity).startActivityForResult(intent, 6379)
    }
}
