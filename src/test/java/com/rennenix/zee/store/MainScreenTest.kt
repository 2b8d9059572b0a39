/*
 * Drives MainActivity's main-screen controls under Robolectric. It covers the disclaimer and its
 * saved acceptance and the request panel shown when the catalog can't be loaded. It also covers
 * the menu's picker, the feedback panel, back handling, the settings launch and the press-scale
 * touch effect. Animated steps are checked only after settle() has advanced the main looper's
 * clock far enough for them to finish.
 */
package com.rennenix.zee.store

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.settings.handlers.loadApps
import app.touch.PressScaleTouchListener
import com.rennenix.zee.store.activity.MainActivity
import com.rennenix.zee.store.activity.SettingsActivity
import config.ServerConfig
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * 600 ms of looper time lets the scale animations checked here run to their end.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    @Test
    fun disclaimerShowsUntilAcceptedAndCancelFinishes() {
        val first = TestSupport.startMain()
        assertEquals(View.VISIBLE, first.binding.disclaimer.visibility)
        first.binding.disclaimerAccept.performClick()
        assertEquals(View.GONE, first.binding.disclaimer.visibility)
        // Acceptance is saved, so a second start skips the disclaimer.
        assertEquals(View.GONE, TestSupport.startMain().binding.disclaimer.visibility)

        val third = TestSupport.startMain()
        third.disclaimerCancel(third.binding.disclaimer)
        // Cancelling saves the disclaimer as not accepted and finishes the activity.
        assertFalse(third.getSharedPreferences("app", 0).getBoolean("disclaimerAccepted", true))
        assertTrue(third.isFinishing)
    }

    @Test
    fun requestPanelShowsWhenTheCatalogCantBeHadAndRetryRecreates() {
        TestSupport.installProviders()
        ServerConfig.baseUrl = "https://localhost:1/catalog/" // nothing listens there: the server is down
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        TestSupport.waitFor("request panel") { activity.binding.requestForm.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.binding.versionText.visibility)
        activity.binding.requestButton.performClick()
        settle()
        // Retry recreates the activity, so the controller now holds a new instance.
        assertNotSame(activity, controller.get())

        // A failing status with a list body and a success with an object body each end on the
        // request panel rather than the catalog.
        for ((code, body) in listOf(500 to "[]", 200 to "{}")) {
            val fresh = Robolectric.buildActivity(MainActivity::class.java).create().get()
            val response = Response.Builder().request(Request.Builder().url("https://store.vendor.example/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("").build()
            runBlocking { loadApps(response, body, fresh) }
            assertEquals(View.VISIBLE, fresh.binding.requestForm.visibility)
        }
    }

    @Test
    fun menuOpensAndClosesPickerPanelAndSettingsAndBackClosesThePanel() {
        val activity = TestSupport.startMain()
        val b = activity.binding
        b.conflictsButton.performClick()
        assertEquals(View.VISIBLE, b.feedbackPicker.visibility)
        settle()
        assertEquals(1f, b.conflictsButton.scaleX) // bounce ran and settled
        b.feedbackPicker.performClick()
        assertEquals(View.INVISIBLE, b.feedbackPicker.visibility)
        settle()
        // Closing the picker leaves the button at its resting 0.8 scale.
        assertEquals(0.8f, b.conflictsButton.scaleX)

        // Hidden first so the later VISIBLE check proves that opening the panel showed it.
        b.panelForm.visibility = View.INVISIBLE
        b.loadRequestBtn.performClick()
        assertEquals(View.VISIBLE, b.feedbackPanel.visibility)
        settle()
        assertEquals(View.VISIBLE, b.panelForm.visibility) // showFeedbackPanel after the scale-up
        activity.onBackPressed()
        // The first back press closes the panel form and keeps the activity.
        assertEquals(View.INVISIBLE, b.panelForm.visibility)
        assertFalse(activity.isPanelOpen || activity.isFinishing)
        b.loadRequestBtn.performClick()
        b.feedbackPanel.performClick()
        assertEquals(View.INVISIBLE, b.feedbackPanel.visibility)
        // Once the panel is dismissed by a tap on it, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        b.settingsButton.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
        // Settings is started for a result with request code 100.
        assertEquals(100, started.requestCode)
    }

    @Test
    fun pressScaleShrinksThePressedViewAndRestoresItOnRelease() {
        val view = TestSupport.startMain().binding.requestButton
        val listener = PressScaleTouchListener()
        val now = SystemClock.uptimeMillis()
        listener.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        settle()
        // A press shrinks the view, and release returns it to full size.
        assertTrue(view.scaleX < 1f)
        listener.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        settle()
        assertEquals(1f, view.scaleX)
    }
}
