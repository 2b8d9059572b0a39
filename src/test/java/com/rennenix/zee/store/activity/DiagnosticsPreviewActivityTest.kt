/*
 * Tests the diagnostics preview screen and its upload path. The report passed in the intent extra
 * is shown and copied, and the keyboard is hidden on Done or an outside touch. Sending uploads the
 * report with the typed model to the store server, with up to three attempts. Outcomes are read
 * from toasts and from the stub server's request log and saved-file folder, and a cancelled
 * coroutine must stop the upload silently.
 */
package com.rennenix.zee.store.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import app.settings.handlers.uploadDiagnostics
import app.tasks.UploadClient
import app.util.CompatHelper
import com.rennenix.zee.store.R
import com.rennenix.zee.store.TestSupport
import config.ServerConfig
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagnosticsPreviewActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(report: String?): DiagnosticsPreviewActivity {
        val intent = Intent(app, DiagnosticsPreviewActivity::class.java)
        if (report != null) intent.putExtra("DIAGNOSTICS_INFO", report)
        return Robolectric.buildActivity(DiagnosticsPreviewActivity::class.java, intent).setup().get()
    }

    /**
     * Each send opens a fresh screen with fixed report text and types the model into the message
     * field.
     */
    private fun send(model: String) {
        val screen = open("report")
        screen.findViewById<EditText>(R.id.customMessage).setText(model)
        screen.findViewById<View>(R.id.sendButton).performClick()
    }

    private fun waitForToast(text: String) = TestSupport.waitFor(text) { ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }

    /**
     * Runs after every test, since several point ServerConfig.baseUrl at other hosts.
     */
    @After
    fun restoreUrl() = CompatHelper.applyServer(app)

    @Test
    fun previewShowsAndCopiesReportAndHidesKeyboard() {
        // A missing extra shows as empty text.
        assertEquals("", open(null).findViewById<TextView>(R.id.diagnosticInfo).text.toString())
        val screen = open("report-1")
        assertEquals("report-1", screen.findViewById<TextView>(R.id.diagnosticInfo).text.toString())
        screen.findViewById<View>(R.id.copyButton).performClick()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("report-1", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val imm = screen.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val model = screen.findViewById<EditText>(R.id.customMessage)
        imm.showSoftInput(model, 0)
        model.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(shadowOf(imm).isSoftInputVisible)
        imm.showSoftInput(model, 0)
        val now = SystemClock.uptimeMillis()
        // A touch-down on the content area outside the field also hides the keyboard.
        screen.findViewById<View>(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun modelSendsReportAndModelToStoreServer() {
        send("X1")
        waitForToast("Uploaded diagnostics to /diagnostics_")
        val path = ShadowToast.getTextOfLatestToast().removePrefix("Uploaded diagnostics to ")
        // The stub server saves the PUT under its folder; the body is the report, a newline, then
        // Model: and the typed model.
        assertEquals("report\nModel: X1", File(System.getProperty("stub.put"), "catalog$path").readText())
    }

    @Test
    fun blankModelToastsAndSendsNothing() {
        val before = TestSupport.requests().size
        send("  ")
        assertEquals("Пожалуйста, укажите модель.", ShadowToast.getTextOfLatestToast())
        // Gives a stray upload time to reach the log before the count is compared.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, TestSupport.requests().size)
    }

    @Test
    fun refusedUploadIsTriedThreeTimes() {
        val before = TestSupport.requests().size
        // a PUT outside the server's folder is refused (403)
        ServerConfig.baseUrl = "https://store.vendor.example/..%2F"
        send("X2")
        waitForToast("Failed to upload diagnostics after 3 attempts")
        // Each refused attempt gets its own numbered toast before the final one.
        for (attempt in 1..3) assertTrue(ShadowToast.showedToast("Failed to upload diagnostics, attempt: $attempt"))
        // Three PUTs logged with 403 after the count taken at the start show that every attempt
        // reached the server.
        assertEquals(3, TestSupport.requests().drop(before).count { it.startsWith("PUT ") && it.endsWith(" 403") })
    }

    @Test
    fun unreachableServerErrorsThreeTimes() {
        ServerConfig.baseUrl = "https://nobody.example/"
        send("X3")
        waitForToast("Failed to upload diagnostics after 3 attempts")
        // three error toasts (not failure toasts), then the final one
        assertEquals(4, ShadowToast.shownToastCount())
        // Connection errors use different toasts from refused responses.
        assertFalse(ShadowToast.showedToast("Failed to upload diagnostics, attempt: 1"))
    }

    @Test
    fun cancelledUploadStopsWithoutRetryOrToasts() {
        val screen = open("report")
        var returned = false
        // The job cancels itself before calling upload, so the call ends in cancellation and
        // returned stays false; runBlocking still returns, as a cancelled child does not fail its
        // parent.
        runBlocking {
            launch {
                cancel()
                uploadDiagnostics(UploadClient(), "report".toByteArray(), screen)
                returned = true
            }
        }
        assertFalse(returned)
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
