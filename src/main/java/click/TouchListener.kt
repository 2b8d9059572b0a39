package click

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity

/** The app's touch listener by kind; kind 1 (the only one created) hides the keyboard on a touch of the content. */
class TouchListener(private val kind: Int, private val activity: DiagnosticsPreviewActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (kind) {
            1 -> {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
        // Not consumed: the touch goes on to the views as usual.
        return false
    }
}
