/*
 * Turns the advertiser list and the schedule into ViewPager2 pages and rotates the pager through
 * them. buildBannerList keeps the schedule entries that are active at the current time and builds
 * each image URL from the advertiser's shortTitle, the entry's mode and the light or dark theme.
 * It then pairs group banners two per page, or returns one page per single banner when any exist.
 * After loadBanners installs an adapter, rotateRunnable advances the page every rotationInterval
 * milliseconds on the main-looper handler.
 */
package app.banner

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.viewpager2.widget.ViewPager2
import config.AppConfig
import model.BannerData
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

class BannerScheduler(
    val pager: ViewPager2,
    val context: Context
) {
    companion object {
        @JvmStatic
        fun buildBannerList(
            scheduler: BannerScheduler,
            advMembers: JSONArray,
            schedule: JSONArray,
            config: JSONObject
        ): ArrayList<Pair<BannerData, BannerData?>> {
            val now = System.currentTimeMillis()
            val advGroupModeCount = config.optInt("advGroupModeCount", 4)
            // The key read here is advSingleModCount, and its default of 1 allows one single-mode
            // page.
            val advSingleModeCount = config.optInt("advSingleModCount", 1)
            val groupBanners = ArrayList<Pair<BannerData, BannerData?>>()
            val singleBanners = ArrayList<BannerData>()
            var groupImagePairs = ArrayList<Pair<BannerData, BannerData?>>()
            Log.d("LASLog", "advGroupModeCount: $advGroupModeCount, advSingleModCount: $advSingleModeCount")

            // Determine color theme
            val nightModeFlags = scheduler.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val colorTheme = when (nightModeFlags) {
                Configuration.UI_MODE_NIGHT_YES -> "dark"
                Configuration.UI_MODE_NIGHT_NO -> "light"
                else -> "light"
            }
            Log.d("LASLog", "Color theme: $colorTheme")

            // 1. Show only active banners by date
            for (i in 0 until schedule.length()) {
                val scheduleEntry = schedule.getJSONObject(i)
                val advMemberId = scheduleEntry.getString("advMemberId")
                val startDate = scheduleEntry.getString("advStartDate")
                val durationDays = scheduleEntry.getInt("advDurationDays")
                val advMode = scheduleEntry.getString("advMode")

                // Convert startDate to Unix timestamp (milliseconds)
                val startTimestamp = java.text.SimpleDateFormat("yyyy-MM-dd").parse(startDate)?.time ?: continue
                // For example, advDurationDays 3 adds 259,200,000 ms, so the entry is active from
                // local midnight of the start day up to, but not including, midnight three days
                // later.
                val endTimestamp = startTimestamp + durationDays * 24 * 60 * 60 * 1000L

                if (now >= startTimestamp && now < endTimestamp) {
                    // Find advertiser by advMemberId
                    var advertiser: JSONObject? = null
                    for (j in 0 until advMembers.length()) {
                        val adv = advMembers.getJSONObject(j)
                        if (adv.getString("id") == advMemberId) {
                            advertiser = adv
                            Log.d("LASLog", "Found adv member: $advertiser")
                            break
                        }
                    }
                    if (advertiser != null) {
                        // Use shortTitle for file name and colorTheme for file suffix
                        val baseUrl = AppConfig.URL
                        val shortTitle = advertiser.getString("shortTitle")
                        val fileName = "${shortTitle}_${advMode}_${colorTheme}.png"
                        val fullUrl = "$baseUrl/banners/$fileName"
                        val businessLink = advertiser.getString("businessLink")
                        val fullTitle = advertiser.getString("fullTitle") // Fetch fullTitle from JSON
                        val banner = BannerData(fullUrl, businessLink, fullTitle)
                        // Each mode is capped by its own count; an entry past its mode's cap, or
                        // with any other mode, is dropped and logged as an unknown mode.
                        if (advMode == "group" && groupBanners.size < advGroupModeCount) {
                            groupBanners.add(Pair(banner, null))
                            Log.d("LASLog", "Group banner added: $advMemberId, $startDate, $durationDays, $advMode")
                        } else if (advMode == "single" && singleBanners.size < advSingleModeCount) {
                            singleBanners.add(banner)
                            Log.d("LASLog", "Single banner added: $advMemberId, $startDate, $durationDays, $advMode")
                        } else {
                            Log.d("LASLog", "Unknown adv mode: $advMode")
                        }
                    }
                    Log.d("LASLog", "Scheduled banner: $advMemberId, $startDate, $durationDays, $advMode")
                } else {
                    Log.d("LASLog", "Skipped banner: $advMemberId, $startDate, $durationDays, $advMode")
                }
            }

            // 2. Pair up group banners, two per page, until advGroupModeCount banners are placed
            for (i in 0 .. groupBanners.size - 1 step 2) {
                if (i + 1 < groupBanners.size) {
                    groupImagePairs.add(Pair(groupBanners[i].first, groupBanners[i + 1].first))
                } else {
                    groupImagePairs.add(Pair(groupBanners[i].first, null))
                }
                if (groupImagePairs.size * 2 >= advGroupModeCount) {
                    break
                }
            }

            // 3. If there are single banners, they replace the group pages, one banner per page
            val singleImages = singleBanners.take(advSingleModeCount)
            if(singleImages.isNotEmpty()) {
                // Single banners replace the group pages entirely rather than being added to them.
                groupImagePairs = singleImages.mapTo(ArrayList<Pair<BannerData, BannerData?>>()) { Pair(it, null) }
            }

            return groupImagePairs
        }
    }

    var adapter: BannerAdapter? = null
    /**
     * Posts rotateRunnable on the main looper, the thread that owns the pager.
     */
    val handler = Handler(Looper.getMainLooper())
    var rotationInterval = 4000L
    var lastConfig: JSONObject? = null
    var lastSchedule: JSONArray? = null

    // Moves the pager to the next page and schedules itself again
    val rotateRunnable: Runnable = object : Runnable {
        override fun run() {
            // With three pages and the pager on index 2, the next index is (2 + 1) % 3 = 0,
            // wrapping to the first page; with no adapter nothing moves, but the loop keeps
            // running.
            val count = adapter?.itemCount ?: 0
            if (count > 0) {
                pager.currentItem = (pager.currentItem + 1) % count
            }
            handler.postDelayed(this, rotationInterval)
        }
    }
}
