/*
 * Reads the typed text on click and, if it is not blank, submits it with the diagnostics string on
 * a background coroutine; otherwise shows a short toast.
 */
package app.settings.handlers

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendDiagnosticsClickListener(
    private val editText: EditText,
    private val activity: DiagnosticsPreviewActivity,
    private val diagnostics: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        val feedback = editText.text.toString()
        // Whitespace-only text counts as blank and is not submitted.
        if (feedback.isNotBlank()) {
            CoroutineScope(Dispatchers.IO).launch {
                submitFeedback(diagnostics, feedback, activity)
            }
        } else {
            Toast.makeText(activity, "Пожалуйста, укажите модель.", Toast.LENGTH_SHORT).show()
        }
    }
}
