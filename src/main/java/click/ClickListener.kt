package click

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.rennenix.zee.store.R
import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity

/** The app's click listener by kind; kind 4 (the only one created) copies the diagnostics report to the clipboard. */
class ClickListener(private val kind: Int, private val activity: DiagnosticsPreviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            4 -> {
                val report = activity.findViewById<TextView>(R.id.diagnosticInfo).text
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("Diagnostics", report))
            }
        }
    }
}
