/*
 * Hides the soft keyboard when an editor reports Done or an Enter key press, consuming the event;
 * other actions return false so default handling continues.
 */
package app.settings.handlers

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity

class KeyboardDismissListener(private val activity: DiagnosticsPreviewActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER ||
            (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v!!.windowToken, 0)
            return true
        }
        return false
    }
}
