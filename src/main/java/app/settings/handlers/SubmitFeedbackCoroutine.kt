/*
 * Appends the feedback to the diagnostics as a Model line, encodes it as UTF-8 bytes, and passes
 * them to sendDiagnostics on Main.
 */
package app.settings.handlers

import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitFeedback(diagnostics: String, feedback: String, activity: DiagnosticsPreviewActivity) {
    val bytes = "$diagnostics\nModel: $feedback".toByteArray()
    withContext(Dispatchers.Main) {
        activity.sendDiagnostics(bytes)
    }
}
