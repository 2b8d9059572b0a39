/*
 * Runs one shared click handler chosen by actionType to toggle the feedback picker and feedback
 * panel, reload the activity, or open settings. The opening and closing steps also set the
 * activity's isPanelOpen flag, which stays on the activity as shared state.
 */
package app.settings.handlers

import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.rennenix.zee.store.activity.MainActivity
import com.rennenix.zee.store.activity.SettingsActivity

class MainMenuClickListener(private val activity: MainActivity, private val actionType: Int) : View.OnClickListener {
    
    override fun onClick(v: View) {
        // Codes: 0 reloads, 1/2 show/hide the picker, 3/4 show/hide the panel; any other value
        // opens settings.
        when (actionType) {
            0 -> {
                activity.recreate()
            }
            1 -> {
                activity.isPanelOpen = true
                with(activity.binding.feedbackPicker) {
                    visibility = View.VISIBLE
                    MainActivity.bounce(activity)
                }
            }
            2 -> {
                activity.isPanelOpen = false
                with(activity.binding.feedbackPicker) {
                    visibility = View.INVISIBLE
                    MainActivity.shrinkButton(activity)
                }
            }
            3 -> {
                activity.isPanelOpen = true
                with(activity.binding.feedbackPanel) {
                    visibility = View.VISIBLE
                    with(activity.binding.loadRequestBtn) {
                        scaleX = 0.8f
                        scaleY = 0.8f
                        animate().scaleX(1.01f).scaleY(1.01f).setDuration(150).start()
                    }
                    // The 150 ms delay matches the scale-up duration, so showFeedbackPanel runs
                    // after the button animation finishes.
                    Handler().postDelayed({ activity.showFeedbackPanel() }, 150)
                }
            }
            4 -> {
                activity.isPanelOpen = false
                with(activity.binding.feedbackPanel) {
                    visibility = View.INVISIBLE
                    // Shrinks the button back to the 0.8 scale it starts from when the panel
                    // opens.
                    activity.binding.loadRequestBtn.animate().scaleX(0.8f).scaleY(0.8f).setDuration(250).setInterpolator(DecelerateInterpolator()).start()
                }
            }
            else -> {
                // Request code 100 identifies this launch when the result returns to the activity.
                activity.startActivityForResult(Intent(activity, SettingsActivity::class.java), 100)
            }
        }
    }
}
