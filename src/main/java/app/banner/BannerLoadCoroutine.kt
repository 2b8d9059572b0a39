/*
 * Fetches the advertiser list and the ad schedule from the server, builds banner pages from them
 * with BannerScheduler.buildBannerList, and installs a new adapter on the pager on the main
 * thread. The requests are blocking OkHttp calls made in the caller's coroutine context.
 * lastConfig and lastSchedule remember the last inputs that were applied, so an unchanged load is
 * skipped.
 */
package app.banner

import android.util.Log
import config.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

suspend fun BannerScheduler.loadBanners(config: JSONObject) {
    try{
        Log.d("LASLog", "Loading banners from server")
        val httpClient = OkHttpClient()
        val advertiserRequest = Request.Builder()
        advertiserRequest.url(AppConfig.URL + "/adv/advMembers.json")
        val responseAdvertiser = httpClient.newCall(advertiserRequest.build()).execute()
        val advertiserJson = responseAdvertiser.body?.string()

        val scheduleRequest = Request.Builder()
        scheduleRequest.url(AppConfig.URL + "/adv/advSchedule.json")
        val responseAdvertiserSchedule = httpClient.newCall(scheduleRequest.build()).execute()
        val advertiserScheduleJson = responseAdvertiserSchedule.body?.string()

        // Both bodies are read before this check; if either response fails, the load ends without
        // touching the pager.
        if (!responseAdvertiser.isSuccessful || !responseAdvertiserSchedule.isSuccessful) {
            return
        }
        val advertiserJsonObj = JSONArray(advertiserJson)
        val advertiserScheduleJsonObj = JSONArray(advertiserScheduleJson)
        // Only the config and the schedule are compared, so a change to the advertiser list alone,
        // while both of these stay the same, does not rebuild the pages.
        if (lastConfig != null && lastSchedule != null && lastConfig.toString() == config.toString() && lastSchedule.toString() == advertiserScheduleJsonObj.toString()) {
            return
        }
        rotationInterval = config.optLong("rotationInterval", 4000)
        val banners = BannerScheduler.buildBannerList(this, advertiserJsonObj, advertiserScheduleJsonObj, config)
        // Update adapter on the main thread
        withContext(Dispatchers.Main) {
            adapter = BannerAdapter(banners, context)
            pager.adapter = adapter
            // Removing the pending rotation first keeps a single rotation loop alive across
            // reloads and restarts its delay.
            handler.removeCallbacks(rotateRunnable)
            handler.postDelayed(rotateRunnable, rotationInterval)
        }
        lastConfig = config
        lastSchedule = advertiserScheduleJsonObj
        Log.d("LASLog", "Banners loaded from server: $banners")
    }catch(e: IOException){
        Log.e("LASLog", "Failed to load banners from server")
        e.printStackTrace()
    }
}

/**
 * The coroutine block around loadBanners that AdsConfigCallback launches.
 */
class BannerLoadCoroutine(private val scheduler: BannerScheduler, private val json: JSONObject) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; each invocation runs one full load with the JSON given at
     * construction.
     */
    override suspend fun invoke(scope: CoroutineScope) = scheduler.loadBanners(json)
}
