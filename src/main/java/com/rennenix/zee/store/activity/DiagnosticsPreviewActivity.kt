/*
 * Shows a diagnostics report passed in through the launching intent and lets the user copy it or
 * send it with an optional message. onCreate binds four views, puts the report text on screen and
 * hands this activity to each listener it installs. sendDiagnostics is the entry point that starts
 * an upload of the bytes it is given, with a new UploadClient each time. onResume forwards to
 * NativeHelper whenever the activity returns to the foreground.
 */
package com.rennenix.zee.store.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import click.CopyReportClickListener
import click.HideKeyboardTouchListener
import com.rennenix.zee.store.R
import com.rennenix.zee.store.helpers.NativeHelper
import app.settings.handlers.KeyboardDismissListener
import app.settings.handlers.SendDiagnosticsClickListener
import app.settings.handlers.uploadDiagnostics
import app.tasks.UploadClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DiagnosticsPreviewActivity : AppCompatActivity() {
    
    companion object {
        const val NO_FLAG = 0
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostics_preview)
        
        val diagnosticInfoTextView: TextView = findViewById<TextView>(R.id.diagnosticInfo)
        val copyButton: Button = findViewById<Button>(R.id.copyButton)
        val sendButton: Button = findViewById<Button>(R.id.sendButton)
        val customMessageEditText: EditText = findViewById<EditText>(R.id.customMessage)
        
        // The extra may be absent. The view then stays empty, and the send listener receives the
        // same empty report.
        val diagnosticInfo = intent.getStringExtra("DIAGNOSTICS_INFO") ?: ""
        diagnosticInfoTextView.text = diagnosticInfo
        
        copyButton.setOnClickListener(CopyReportClickListener(this))
        sendButton.setOnClickListener(SendDiagnosticsClickListener(customMessageEditText, this, diagnosticInfo))
        
        customMessageEditText.setOnEditorActionListener(KeyboardDismissListener(this))
        
        // The listener sits on the content root, so touches anywhere in the content area reach it,
        // not only touches on the edit field.
        findViewById<View>(android.R.id.content).setOnTouchListener(HideKeyboardTouchListener(this))
    }
    
    override fun onResume() {
        super.onResume()
        NativeHelper.instance.onResume(this)
    }

    fun sendDiagnostics(bytes: ByteArray) {
        // Each call builds its own scope on Dispatchers.Main, so separate calls run as independent
        // coroutines; the activity itself is passed to uploadDiagnostics.
        CoroutineScope(Dispatchers.Main).launch {
            uploadDiagnostics(UploadClient(), bytes, this@DiagnosticsPreviewActivity)
        }
    }
}
