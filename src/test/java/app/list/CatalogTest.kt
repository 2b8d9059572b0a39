/*
 * Robolectric tests of the main screen's catalog list. They cover the rows served at startup,
 * which buttons show for each installed state, downloads that queue and hand the APK to the
 * installer, and the actions on installed rows. Each test resets AppChecker.instance and starts
 * MainActivity. The adaptation versions the tests read and write live in the "adaptVersions"
 * preferences, keyed by package name.
 */
package app.list

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import app.banner.AppChecker
import com.rennenix.zee.store.R
import com.rennenix.zee.store.TestSupport
import com.rennenix.zee.store.activity.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private lateinit var activity: MainActivity
    /**
     * Read through a getter so that each use sees the current adapter of the started activity.
     */
    private val adapter get() = activity.appListAdapter!!
    private val prefs get() = activity.getSharedPreferences("adaptVersions", Context.MODE_PRIVATE)
    /**
     * The DownloadManager shadow, used to read queued requests and to set their status.
     */
    private val dm get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Before
    fun start() {
        // Reset to null before every activity start.
        AppChecker.instance = null
        activity = TestSupport.startMain()
    }

    private fun row(i: Int): ItemViewHolder {
        // A holder is created and bound outside the list, so each call reflects the package state
        // at that moment without waiting for layout.
        val h = adapter.createViewHolder(activity.binding.appsListView, adapter.getItemViewType(i))
        adapter.bindViewHolder(h, i)
        return h as ItemViewHolder
    }

    private fun install(pkg: String, version: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg; versionName = version })

    /** A row as the list shows it, rebound by reload(). */
    private fun shown(i: Int): ItemViewHolder {
        adapter.reload()
        // Idling the main looper lets the rebinding finish before the holder is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.binding.appsListView.findViewHolderForAdapterPosition(i) as ItemViewHolder
    }

    /**
     * Visibility of the install, update and delete buttons, in that order.
     */
    private fun buttons(h: ItemViewHolder) = listOf(h.installButton, h.updateButton, h.deleteButton).map { it.visibility == View.VISIBLE }

    @Test
    fun catalogShowsTheServedAppsInTwoColumnsWithIconsAndIsFetchedAgainOnSettingsReturn() {
        assertEquals(4, adapter.itemCount)
        assertEquals(2, (activity.binding.appsListView.layoutManager as GridLayoutManager).spanCount)
        assertEquals(1, activity.binding.appsListView.itemDecorationCount)
        val music = row(0)
        assertEquals("Музыка", music.title.text)
        // The version line is followed by the adaptation line. Row 1 has no adaptation, so its
        // second line is empty.
        assertEquals("Версия: 2.1.0\nАдаптация: 1.2", music.versionText.text)
        assertEquals("Версия: 5.0.3\n", row(1).versionText.text)
        assertNull(music.updateButton.backgroundTintList) // each button shows its own drawable, untinted
        TestSupport.waitFor("icon") { music.icon.drawable != null }
        // The icon bitmap is sized to the icon_side dimension.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.icon_side), (music.icon.drawable as BitmapDrawable).bitmap.width)
        assertTrue(TestSupport.requests().any { it.contains("/catalog/img/music.png 200") })

        val fetches = { TestSupport.requests().count { it.contains("/catalog//apps_prod.json 200") } }
        val before = fetches()
        activity.binding.settingsButton.performClick()
        // Coming back from settings with RESULT_OK makes the screen fetch the catalog again.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        TestSupport.waitFor("second fetch") { fetches() > before }
    }

    @Test
    fun buttonsFollowInstalledVersionAdaptationAndRadar() {
        // Trace: not installed shows install. The same version with the adaptation not stored
        // shows update. Once 1.2 is stored, delete shows. An older installed version shows update
        // again.
        assertEquals(listOf(true, false, false), buttons(row(0)))
        install("com.vendor.music", "2.1.0")
        assertEquals(listOf(false, true, false), buttons(row(0))) // adaptation 1.2 not stored
        prefs.edit().putString("com.vendor.music", "1.2").commit()
        assertEquals(listOf(false, false, true), buttons(row(0)))
        install("com.vendor.music", "2.0.9")
        assertEquals(listOf(false, true, false), buttons(row(0)))
        install("com.vendor.navi", "5.0.3") // adaptation "null", nothing stored
        assertEquals(listOf(false, false, true), buttons(row(1)))

        // Row 3 shows no buttons until it is installed, and its description says a first
        // installation is needed. With 3.2.1 installed it still shows none, and with 3.0 it shows
        // update.
        val radar = row(3)
        assertEquals(listOf(false, false, false), buttons(radar))
        assertTrue(radar.description.text.endsWith("Необходима первичная установка"))
        install("com.mybedy.antiradar", "3.2.1")
        assertEquals(listOf(false, false, false), buttons(row(3)))
        install("com.mybedy.antiradar", "3.0")
        assertEquals(listOf(false, true, false), buttons(row(3)))
    }

    @Test
    fun installDownloadsQueuesAndHandsTheApkToTheInstaller() {
        row(0).installButton.performClick()
        // Only one request reaches the download manager. The second item waits with its indicator
        // in the outline color.
        row(2).installButton.performClick()
        val firstId = adapter.downloader.downloadId
        val first = dm.getRequest(firstId)
        assertEquals("https://store.vendor.example/catalog/apps/music.apk", shadowOf(first).uri.toString())
        assertTrue(shadowOf(first).destination.path!!.endsWith("Download/apks/music.apk"))
        assertEquals(View.VISIBLE, row(0).progressText.visibility)
        val queued = row(2).progressIndicator
        assertEquals(View.VISIBLE, queued.visibility)
        assertEquals(ContextCompat.getColor(activity, R.color.md_theme_dark_outline), queued.indicatorColor[0])
        assertEquals(1, dm.requestCount)

        shadowOf(first).status = DownloadManager.STATUS_SUCCESSFUL
        // Past one second of looper time, the finished download is noticed. The APK opens in the
        // installer through its content URI, adaptation 1.2 is stored, and the queued weather
        // download starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://downloads/all_downloads/$firstId", installer.dataString)
        assertEquals("1.2", prefs.getString("com.vendor.music", null))
        assertEquals(2, dm.requestCount) // the queued item started
        assertTrue(shadowOf(dm.getRequest(adapter.downloader.downloadId)).uri.toString().endsWith("apps/weather.apk"))

        // The flag is cleared so that a running download is not why the next request is refused.
        adapter.downloader.downloadStarted = false
        // A file name with a parent-directory step adds no download request.
        adapter.downloader.startDownload(JSONObject("{\"filename\":\"../x\",\"package\":\"p\"}"), adapter)
        assertEquals(2, dm.requestCount)
    }

    @Test
    fun installedRowsOpenShowSettingsAndDelete() {
        val sa = shadowOf(activity)
        // A row that is not installed ignores long clicks, and a plain click starts nothing.
        assertTrue(!shown(0).itemView.performLongClick())
        shown(0).itemView.performClick()
        assertNull(sa.nextStartedActivity)

        install("com.vendor.music", "2.1.0")
        prefs.edit().putString("com.vendor.music", "1.2").commit()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.vendor.music")
        shadowOf(activity.packageManager).addResolveInfoForIntent(launch, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.vendor.music"; name = "Main" }
        })
        // An installed row launches the app's launcher activity, and a long click opens its app
        // details settings.
        shown(0).itemView.performClick()
        assertEquals("com.vendor.music", sa.nextStartedActivity.component!!.packageName)
        assertTrue(shown(0).itemView.performLongClick())
        val details = sa.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.vendor.music", details.dataString)

        // Delete starts the uninstall for a result. RESULT_OK then removes the stored adaptation
        // version.
        shown(0).deleteButton.performClick()
        val delete = sa.nextStartedActivityForResult
        assertEquals(6379, delete.requestCode)
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, delete.intent.action)
        sa.receiveResult(delete.intent, Activity.RESULT_OK, null)
        assertNull(prefs.getString("com.vendor.music", null))
    }
}
