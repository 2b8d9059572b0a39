/*
 * Checks application start-up and MainActivity's first screen against the stub server. It covers
 * the preferences and catalog URL set by onCreate, the bound layout, the startup config fetch and
 * the config re-read on resume. It also covers the binding's failure when a required view is
 * missing. Start-up state lives in the package-named preferences file and in AppConfig and
 * ServerConfig, which the tests read or change directly.
 */
package com.rennenix.zee.store

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import androidx.appcompat.app.AppCompatDelegate
import com.rennenix.zee.store.activity.MainActivity
import config.AppConfig
import config.ServerConfig
import io.appmetrica.analytics.AppMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: store = RuntimeEnvironment.getApplication() as store
    private val prefs get() = app.getSharedPreferences("com.rennenix.zee.store", Context.MODE_PRIVATE)

    @Test
    fun applicationStartsAndMainShowsItsLayout() {
        assertEquals("YOUR_APPMETRICA_API_KEY", AppMetrica.config!!.apiKey)
        assertSame(app, AppMetrica.autoTracking)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // The application's own onCreate has already run for this test, so the first-run flag is
        // cleared and the main server saved.
        assertFalse(prefs.getBoolean("isFirstRun", true))
        assertEquals("main", prefs.getString("server", null))
        assertEquals("https://store.vendor.example/catalog/", AppConfig.URL)

        val activity = TestSupport.startMain() // its onResume calls into the native library
        assertSame(activity.binding.root, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals(0x7f0c001d, R.layout.activity_main)
        assertTrue(TestSupport.requests().any { it.startsWith("GET store.vendor.example /catalog/config.json 200") })
    }

    @Test
    fun startupConfigIsAppliedAndResumeReadsItAgain() {
        TestSupport.installProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        TestSupport.waitFor("startup config applied") { activity.appListAdapter != null }
        // The banner pager is the layout's own banners view, and needsRefresh is still set after
        // start.
        assertTrue(activity.bannerManager.pager === activity.binding.banners && activity.needsRefresh)
        // Counts config fetches in the stub log, so a new one after resume can be told from the
        // startup one.
        val configReads = { TestSupport.requests().count { it.contains("/config.json") } }
        val before = configReads()
        ServerConfig.baseUrl = "https://store.vendor.example/none/" // no config there: read as empty, ads off
        controller.pause().resume()
        TestSupport.waitFor("config read again") { configReads() > before }
        val pager = activity.bannerManager.pager
        TestSupport.waitFor("ads off applied on resume") { pager.visibility == View.GONE }
        // With ads off the pager is hidden and its adapter dropped.
        assertNull(pager.adapter)
    }

    @Test
    fun firstRunDefaultsAreWrittenOnceAndTheSavedServerIsUsed() {
        prefs.edit().putString("server", "reserve").putBoolean("isConflicts", true).commit()
        // Runs onCreate a second time with a saved reserve server and a set conflicts flag:
        // neither is reset to defaults, and the URL follows the saved server.
        app.onCreate()
        assertEquals("reserve", prefs.getString("server", null))
        assertTrue(prefs.getBoolean("isConflicts", false))
        assertEquals("https://reserve.vendor.example/catalog/", AppConfig.URL)
    }

    @Test
    fun missingRequiredViewFailsWithItsName() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // Replaces the view with the versionText id by a Space built without those attributes, so
        // it carries no id and the binding cannot find it.
        LayoutInflater.from(controller.get()).factory2 = object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? =
                if (attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0) == R.id.versionText) Space(context) else null
            override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? = null
        }
        val error = runCatching { controller.create() }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.rennenix.zee.store:id/versionText", error?.message)
    }
}
