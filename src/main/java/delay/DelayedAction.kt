package delay

import android.content.Context
import com.rennenix.zee.store.activity.MainActivity

/**
 * Runs at the end of MainActivity.bounce, settling the button from its 1.01 overshoot back to full
 * size.
 */
class DelayedAction(private val context: Context) : Runnable {
    override fun run() {
        val activity = context as MainActivity
        activity.binding.conflictsButton.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(100)
            .start()
    }
}
