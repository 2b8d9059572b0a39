package app.banner

import A3.p_2
import android.util.Log
import config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import u2.w_2
import y2.g_2
import java.io.IOException

suspend fun BannerScheduler.loadBanners(config: JSONObject) {
    try{
        Log.d("LASLog", "Loading banners from server")
        val httpClient = w_2()
        val advertiserRequest = p_2(7)
        advertiserRequest.A(AppConfig.URL + "/adv/advMembers.json")
        val responseAdvertiser = g_2(httpClient, advertiserRequest.e()).c()
        val advertiserJson = responseAdvertiser.h?.f()

        val scheduleRequest = p_2(7)
        scheduleRequest.A(AppConfig.URL + "/adv/advSchedule.json")
        val responseAdvertiserSchedule = g_2(httpClient, scheduleRequest.e()).c()
        val advertiserScheduleJson = responseAdvertiserSchedule.h?.f()

        // Both files are fetched before either result is checked. If either request fails, nothing
        // is parsed and the current banners stay.
        if (!responseAdvertiser.c() || !responseAdvertiserSchedule.c()) {
            return
        }
        val advertiserJsonObj = JSONArray(advertiserJson)
        val advertiserScheduleJsonObj = JSONArray(advertiserScheduleJson)
        // Skips rebuilding when both the config and the schedule match the last applied ones. They
        // are compared by their JSON text; advertiser data is not compared.
        if (this@loadBanners.lastConfig != null && this@loadBanners.lastSchedule != null && this@loadBanners.lastConfig.toString() == config.toString() && this@loadBanners.lastSchedule.toString() == advertiserScheduleJsonObj.toString()) {
            return
        }
        // Falls back to 4000 ms when the config has no rotationInterval.
        this@loadBanners.rotationInterval = config.optLong("rotationInterval", 4000)
        val banners = BannerScheduler.buildBannerList(this@loadBanners, advertiserJsonObj, advertiserScheduleJsonObj, config)
        // Update adapter on the main thread
        withContext(Dispatchers.Main) {
            this@loadBanners.adapter = BannerAdapter(banners, this@loadBanners.context)
            this@loadBanners.pager.adapter = this@loadBanners.adapter
            // The pending rotation is removed before reposting, so only one rotation chain runs
            // after a reload.
            this@loadBanners.handler.removeCallbacks(this@loadBanners.rotateRunnable)
            this@loadBanners.handler.postDelayed(this@loadBanners.rotateRunnable, this@loadBanners.rotationInterval)
        }
        // These are stored only after the adapter is applied. A run that throws earlier is
        // therefore retried in full next time.
        this@loadBanners.lastConfig = config
        this@loadBanners.lastSchedule = advertiserScheduleJsonObj
        Log.d("LASLog", "Banners loaded from server: $banners")
    }catch(e: IOException){
        Log.e("LASLog", "Failed to load banners from server")
        e.printStackTrace()
    }
}
