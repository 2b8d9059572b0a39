/*
 * Tests the settings screen. Choosing the reserve server and confirming makes the main screen
 * fetch its catalog from there, and the shortcut rows open system settings screens. Returning from
 * language or date settings rebuilds the screen with that value shown, and the diagnostics row
 * passes a generated report to the preview. Robolectric's started-intent records and result
 * delivery take the place of real system screens.
 */
package com.rennenix.zee.store.activity

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.rennenix.zee.store.R
import com.rennenix.zee.store.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    @Test
    fun reserveChosenAndOkRefetchesCatalogFromReserve() {
        val main = TestSupport.startMain()
        val before = TestSupport.requests().size
        main.binding.settingsButton.performClick()
        // The intent the main screen started is reused, so the settings screen is built from what
        // the main screen sent.
        val request = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
        assertTrue(screen.findViewById<RadioButton>(R.id.server_main).isChecked)
        screen.findViewById<View>(R.id.server_reserve).performClick()
        screen.findViewById<View>(R.id.settingsOk).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Handing the OK result back to the main screen is what leads to the refetch awaited
        // below.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        TestSupport.waitFor("catalog from reserve") {
            TestSupport.requests().drop(before).any { it.startsWith("GET reserve.vendor.example /catalog/") && it.contains("apps_prod.json") }
        }
        // reopened, the screen checks the saved choice
        assertTrue(settings().get().findViewById<RadioButton>(R.id.server_reserve).isChecked)
    }

    @Test
    fun shortcutsOpenSystemScreensAndReturnsShowLanguageOrTimezone() {
        val controller = settings()
        var screen = controller.get()
        // Clicks a row and returns the intent it started, for checking its action or data.
        fun open(id: Int) = screen.findViewById<View>(id).performClick().let { shadowOf(screen).nextStartedActivity }
        assertEquals(Settings.ACTION_SETTINGS, open(R.id.settingsSystem).action)
        assertEquals("package:com.rennenix.zee.store", open(R.id.settingsAppDetails).dataString)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, open(R.id.settingsInputMethod).action)
        // Even a cancelled result from the language or date screen rebuilds the activity, so
        // screen must be re-read from the controller.
        fun returnFrom(id: Int, action: String) {
            val intent = open(id)
            assertEquals(action, intent.action)
            val old = screen
            shadowOf(old).receiveResult(intent, Activity.RESULT_CANCELED, null)
            shadowOf(Looper.getMainLooper()).idle()
            screen = controller.get()
            assertNotSame(old, screen)
        }
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        returnFrom(R.id.settingsLocale, Settings.ACTION_LOCALE_SETTINGS)
        assertTrue(text(R.id.systemLanguage).endsWith(Locale.getDefault().displayLanguage))
        // Right after the language return the timezone line is still empty; only the date return
        // fills it.
        assertEquals("", text(R.id.timezone))
        returnFrom(R.id.settingsDate, Settings.ACTION_DATE_SETTINGS)
        assertTrue(text(R.id.timezone).endsWith(TimeZone.getDefault().id))
    }

    @Test
    fun diagnosticsActionOpensPreviewWithReport() {
        val screen = settings().get()
        screen.findViewById<View>(R.id.settingsDiagnostics).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(DiagnosticsPreviewActivity::class.java.name, intent.component!!.className)
        val report = intent.getStringExtra("DIAGNOSTICS_INFO")!!
        assertTrue(report, report.startsWith("System Information:\nAndroid Version: "))
        // The report has system and environment sections and includes the default display's id, 0.
        assertTrue(report, report.contains("\nEnvironment Information:\n") && report.contains("\nDisplay ID: 0\n"))
    }
}
