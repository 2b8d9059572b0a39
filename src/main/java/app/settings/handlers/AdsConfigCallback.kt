/*
 * Applies a JSON config in one of two modes picked by listenerType. Mode 0 only posts a
 * TaskDispatcher, built from the activity and the JSON, to the UI thread. Any other mode reads the
 * advOn flag and switches the activity's banner pager on or off. With ads on, it starts
 * BannerLoadCoroutine on the background dispatcher and restarts rotation; with ads off, it
 * detaches and hides the pager. Only this second mode writes activity.adsEnabled, and it does so
 * last, so the check below still sees the previous state.
 */
package app.settings.handlers

import android.util.Log
import android.view.View
import app.banner.BannerLoadCoroutine
import app.tasks.TaskDispatcher
import com.rennenix.zee.store.activity.MainActivity
import coroutine.AppCoroutineScope
import coroutine.AppDispatchers
import org.json.JSONObject
import kotlinx.coroutines.launch

class AdsConfigCallback(
    private val activity: MainActivity,
    private val listenerType: Int
) : Function1<JSONObject, Unit> {

    override fun invoke(json: JSONObject) {

        if (listenerType == 0) {

            // Hand the received config over to the UI thread
            activity.runOnUiThread(
                TaskDispatcher(
                    activity,
                    json
                )
            )

        } else {

            // A missing advOn key counts as false, so a config without it turns ads off.
            val advertisingEnabled = if (json.has("advOn")) json.getBoolean("advOn") else false

            if (advertisingEnabled) {

                // Ads were off before: drop the previously loaded banner state
                if (!activity.adsEnabled) {
                    activity.bannerManager.lastConfig = null
                    activity.bannerManager.lastSchedule = null
                }
                // Ads off took the pager down; it comes back with them.
                activity.bannerManager.pager.visibility = View.VISIBLE

                AppCoroutineScope.instance.launch(
                    AppDispatchers.background,
                    block = BannerLoadCoroutine(activity.bannerManager, json)
                )

                val scheduler = activity.bannerManager

                // Restart the banner rotation
                scheduler.handler.removeCallbacks(scheduler.rotateRunnable)

                // removeCallbacks runs first, so only the runnable posted here stays pending; the
                // first rotation waits one rotationInterval. The coroutine launched above is not
                // awaited, so this check sees the adapter as it is now.
                if (scheduler.adapter != null) {
                    scheduler.handler.postDelayed(
                        scheduler.rotateRunnable,
                        scheduler.rotationInterval
                    )
                } else {
                    Log.e(
                        "BannerManager",
                        "bannerAdapter is not initialized, rotation not started"
                    )
                }

            } else {

                val pager = activity.bannerManager.pager

                pager.adapter = null
                pager.visibility = View.GONE
            }

            activity.adsEnabled = advertisingEnabled
        }
    }
}
