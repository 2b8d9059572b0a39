/*
 * Robolectric tests of the banner feature. They cover how BannerScheduler.buildBannerList picks
 * and pairs banners from the schedule, and how BannerLoadCoroutine installs an adapter and rotates
 * pages. They also check the banner pager on the main screen, AdsConfigCallback turning ads off
 * and on, and BannerAdapter click handling. Work runs on other threads, so each test polls with
 * TestSupport.waitFor until a condition holds, or advances the main looper's clock to fire
 * rotation.
 */
package app.banner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager2.widget.ViewPager2
import app.settings.handlers.AdsConfigCallback
import com.rennenix.zee.store.TestSupport
import config.ServerConfig
import coroutine.AppCoroutineScope
import coroutine.AppDispatchers
import io.appmetrica.analytics.AppMetrica
import model.BannerData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * The expected image URLs add "/banners/" straight after this value, which ends in a slash, so
     * the double slash after catalog is part of what the tests require.
     */
    private val url = "https://store.vendor.example/catalog/"
    /**
     * Three members, m1 to m3. Their short titles t1 to t3 show up in the expected image file
     * names, and their full titles T1 to T3 are what titles() reports.
     */
    private val members = JSONArray((1..3).map {
        JSONObject().put("id", "m$it").put("shortTitle", "t$it").put("businessLink", "https://l$it/").put("fullTitle", "T$it")
    })

    /**
     * Today's date moved by offset whole days, formatted as yyyy-MM-dd in the default time zone:
     * day(0) is today and day(-1) is yesterday.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + offset * 86_400_000L))
    private fun entry(id: String, start: String, days: Int, mode: String) =
        JSONObject().put("advMemberId", id).put("advStartDate", start).put("advDurationDays", days).put("advMode", mode)
    /**
     * Turns each page into "first,second" full titles, with "null" when the page has no second
     * banner.
     */
    private fun titles(pages: List<Pair<BannerData, BannerData?>>) = pages.map { "${it.first.fullTitle},${it.second?.fullTitle}" }
    /**
     * The base URL is set before the scheduler is built, because the asserted image URLs start
     * with it.
     */
    private fun scheduler(): BannerScheduler {
        ServerConfig.baseUrl = url
        val app = RuntimeEnvironment.getApplication()
        return BannerScheduler(ViewPager2(app), app)
    }

    @Test
    fun bannerListRules() {
        val s = scheduler()
        // Caps of three group banners and two single banners.
        val config = JSONObject().put("advGroupModeCount", 3).put("advSingleModCount", 2)
        val schedule = JSONArray(listOf(
            entry("m1", day(-1), 2, "group"),         // holds today
            entry("m2", day(-1), 1, "group"),         // ended at today's start
            entry("m3", day(1), 5, "group"),          // starts tomorrow
            entry("m9", day(-1), 2, "group"),         // no such member
            entry("m3", "2020-01-01", 20000, "group"),
            entry("m2", day(0), 1, "group"),
            entry("m1", day(0), 1, "group")))         // over advGroupModeCount
        // The active group entries are m1 (yesterday, two days), m3 (from 2020 for 20000 days) and
        // m2 (today). They are paired two per page in schedule order, so the odd third one gets a
        // page with no second banner.
        var pages = BannerScheduler.buildBannerList(s, members, schedule, config)
        assertEquals(listOf("T1,T3", "T2,null"), titles(pages))
        // The image name is built from the short title, the mode and the light theme.
        assertEquals(BannerData("$url/banners/t1_group_light.png", "https://l1/", "T1"), pages[0].first)

        // Adding single entries for m2, m3 and m1 leaves only single pages, one banner each. The
        // cap of two keeps m2 and m3 and drops m1.
        for (id in listOf("m2", "m3", "m1")) schedule.put(entry(id, day(0), 1, "single"))
        // The night qualifier switches the image name from light to dark.
        RuntimeEnvironment.setQualifiers("+night")
        pages = BannerScheduler.buildBannerList(s, members, schedule, config)
        assertEquals(listOf("T2,null", "T3,null"), titles(pages))
        assertEquals("$url/banners/t2_single_dark.png", pages[0].first.imageUrl)
    }

    @Test
    fun loadSkipsSameConfigAndRotationWraps() {
        val s = scheduler()
        fun load(config: JSONObject) {
            // Runs one load on the background dispatcher and blocks the test until that job has
            // finished.
            val job = AppCoroutineScope.instance.launch(AppDispatchers.background, block = BannerLoadCoroutine(s, config))
            TestSupport.waitFor("banners") { job.isCompleted }
        }
        // Only the rotation interval and the slot counts are set here. The titles asserted below
        // come from the data the load fetches.
        val config = JSONObject().put("advOn", true).put("rotationInterval", 1000).put("advSingleModCount", 1)
        load(config)
        val first = s.adapter!!
        assertSame(first, s.pager.adapter)
        assertEquals(listOf("Offline Maps,null"), titles(first.banners))
        // A new config object with the same content leaves the existing adapter in place, so
        // nothing is rebuilt.
        load(JSONObject(config.toString()))
        assertSame(first, s.adapter)

        // With no single slots the load builds a new adapter of two pages and sets it on the
        // pager.
        load(JSONObject(config.toString()).put("advSingleModCount", 0))
        assertEquals(listOf("Road News \"Daily\",Drive Music", "Offline Maps,null"), titles(s.adapter!!.banners))
        assertSame(s.adapter, s.pager.adapter)
        // With two pages, each 1000 ms step moves one page forward modulo 2. For example, start 0
        // goes to 1 and then wraps back to 0.
        val start = s.pager.currentItem
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals((start + 1) % 2, s.pager.currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(start, s.pager.currentItem)
    }

    @Test
    fun bannersShowOnMainScreenAndPauseStopsRotation() {
        val activity = TestSupport.startMain()
        val s = activity.bannerManager
        TestSupport.waitFor("banners") { s.pager.adapter != null }
        assertEquals(View.VISIBLE, s.pager.visibility)
        // ViewPager2's first child is its internal RecyclerView, which gives access to the view
        // holder bound at position 0.
        val pages = s.pager.getChildAt(0) as RecyclerView
        TestSupport.waitFor("banner image") {
            ((pages.findViewHolderForAdapterPosition(0) as BannerViewHolder?)?.binding?.firstView)?.drawable != null
        }
        // Rotation is pending while the screen is resumed, and pausing the activity removes the
        // rotate runnable from the handler.
        assertTrue(s.handler.hasCallbacks(s.rotateRunnable))
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        assertFalse(s.handler.hasCallbacks(s.rotateRunnable))
    }

    @Test
    fun adsOffTakesPagerDownAndOnAgainRebuilds() {
        val activity = TestSupport.startMain()
        val s = activity.bannerManager
        TestSupport.waitFor("banners") { s.pager.adapter != null }
        val config = s.lastConfig!!
        val old = s.adapter
        // An empty config counts as ads off: the adapter is dropped and the pager hidden.
        AdsConfigCallback(activity, 1).invoke(JSONObject())
        assertNull(s.pager.adapter)
        assertEquals(View.GONE, s.pager.visibility)
        // Sending the earlier config again builds a fresh adapter instead of restoring the old
        // one.
        AdsConfigCallback(activity, 1).invoke(config)
        TestSupport.waitFor("rebuilt banners") { s.pager.adapter != null }
        assertNotSame(old, s.adapter)
        assertEquals(View.VISIBLE, s.pager.visibility)
        AdsConfigCallback(activity, 1).invoke(JSONObject().put("advOn", false))
        assertNull(s.pager.adapter)
    }

    @Test
    fun bannerClickReportsAndOpensLink() {
        ServerConfig.baseUrl = url
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val img = "$url/banners/news_group_light.png"
        // Page 0 has two banners, the second with no link. Page 1 has a banner with no image and
        // no second banner, and its assertions below show both of its views as GONE.
        val adapter = BannerAdapter(arrayListOf(
            BannerData(img, "https://l1/", "Say \"hi\"") to BannerData(img, null, "T2"),
            BannerData(null, "https://l3/", "T3") to null), activity)
        val holders = (0..1).map { adapter.onCreateViewHolder(FrameLayout(activity), 0) as BannerViewHolder }
        holders.forEachIndexed { i, h -> adapter.onBindViewHolder(h, i) }
        val (first, second) = holders[0].binding.let { it.firstView to it.secondView }
        TestSupport.waitFor("images") { first.drawable != null && second.drawable != null }
        assertEquals(View.GONE, holders[1].binding.firstView.visibility)
        assertEquals(View.GONE, holders[1].binding.secondView.visibility)

        // The recorded event list is cleared so that only events from the clicks below are
        // counted.
        AppMetrica.events.clear()
        // A banner with no link neither reports an event nor starts an activity.
        second.performClick()
        assertTrue(AppMetrica.events.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
        first.performClick()
        // The report carries the full title inside a JSON string with its quote marks escaped, and
        // the click then opens the link with ACTION_VIEW.
        assertEquals(listOf("BannerEvent" to """{"Action":"Banner_Clicked", "FullTitle":"Say \"hi\""}"""), AppMetrica.events)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://l1/", intent.dataString)
    }
}
