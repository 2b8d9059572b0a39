/*
 * Uploads diagnostic bytes to a timestamped remote path with up to three attempts, showing a toast
 * on the UI thread for each outcome and a final message if all attempts fail.
 */
package app.settings.handlers

import android.widget.Toast
import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity
import app.tasks.UploadClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun uploadDiagnostics(uploader: UploadClient, content: ByteArray, activity: DiagnosticsPreviewActivity) {
    val timestamp = SimpleDateFormat("yy-MM-dd.HH-mm-ss", Locale.getDefault()).format(Date())
    // The path is computed once, so every retry targets the same file name.
    val remotePath = "/diagnostics_$timestamp.log"
    var attempt = 0
    var success = false
    val maxTries = 3
    // A failed or thrown attempt is retried until maxTries is reached; cancellation stops the loop
    while (!success && attempt < maxTries) {
        try {
            // Only the upload runs on IO; toasts use runOnUiThread because the surrounding
            // dispatcher is the caller's.
            val result = withContext(Dispatchers.IO) { uploader.upload(content, remotePath) }
            if (result) {
                activity.runOnUiThread { Toast.makeText(activity, "Uploaded diagnostics to $remotePath", Toast.LENGTH_SHORT).show() }
                success = true
            } else {
                // attempt is zero-based, so the first failure reports attempt 1.
                activity.runOnUiThread { Toast.makeText(activity, "Failed to upload diagnostics, attempt: ${attempt + 1}", Toast.LENGTH_SHORT).show() }
            }
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not swallow cancellation.
            throw e
        } catch (e: Exception) {
            activity.runOnUiThread { Toast.makeText(activity, "Error uploading diagnostics: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
        if (!success) {
            attempt++
        }
    }
    // With maxTries 3, three failures raise attempt to 3, which ends the loop and reaches this
    // toast.
    if (!success) {
        activity.runOnUiThread { Toast.makeText(activity, "Failed to upload diagnostics after $maxTries attempts", Toast.LENGTH_SHORT).show() }
    }
}
