package click

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity

/** Hides the keyboard on a touch of the content. */
class HideKeyboardTouchListener(private val activity: DiagnosticsPreviewActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
        // Not consumed: the touch goes on to the views as usual.
        return false
    }
}
