package click

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.rennenix.zee.store.R
import com.rennenix.zee.store.activity.DiagnosticsPreviewActivity

/** Copies the diagnostics report to the clipboard. */
class CopyReportClickListener(private val activity: DiagnosticsPreviewActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val report = activity.findViewById<TextView>(R.id.diagnosticInfo).text
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Diagnostics", report))
    }
}
