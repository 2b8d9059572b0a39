package app.tasks

import android.app.Activity
import android.util.Log
import android.view.View
import app.banner.AppChecker
import app.banner.BannerScheduler
import app.holder.MultiKindHolder
import app.settings.handlers.AdsConfigCallback
import app.settings.handlers.FetchAppsCoroutine
import com.rennenix.zee.store.activity.MainActivity
import coroutine.AppCoroutineScope
import coroutine.AppDispatchers
import org.json.JSONObject
import kotlinx.coroutines.launch

/**
 * Applies the startup config on the UI thread: banners, the disclaimer, the conflicts
 * check, the update check, then the first catalog fetch.
 */
class TaskDispatcher(
    private val activity: MainActivity,
    private val json: JSONObject
) : Runnable {
    override fun run() {
        activity.bannerManager = BannerScheduler(activity.binding.banners, activity)
        AdsConfigCallback(activity, 1).invoke(json)
        // From now on a resume re-reads the config for the banners.
        activity.needsRefresh = true

        val accepted = activity.getSharedPreferences("app", Activity.MODE_PRIVATE).getBoolean("disclaimerAccepted", false)
        activity.binding.disclaimer.visibility = if (accepted) View.GONE else View.VISIBLE

        val appChecker = AppChecker.getInstance()
        val isConflicts = appChecker.findPackages(activity) && appChecker.checkPackages(activity)
        activity.getSharedPreferences("com.rennenix.zee.store", Activity.MODE_PRIVATE)
            .edit().putBoolean("isConflicts", isConflicts).apply()

        val forcedVersion = json.optString("forcedVersion")
        val selfUpdater = activity.selfUpdater
        if (forcedVersion.isNotEmpty() && selfUpdater != null &&
            MultiKindHolder.isVersionBefore(selfUpdater.getBaseVersionName(), forcedVersion)) {
            Log.d("LASLog", "Update to $forcedVersion")
            selfUpdater.startUpdateDownload(json.getString("updateUrl"))
        }

        AppCoroutineScope.instance.launch(AppDispatchers.background, block = FetchAppsCoroutine(activity))
    }
}
