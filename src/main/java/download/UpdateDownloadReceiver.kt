package download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.holder.MultiKindHolder

/**
 * Waits for the self-update download started by MultiKindHolder.startUpdateDownload. Only the
 * completion of its own id counts: it unregisters, clears the holder's downloading flag and, when
 * the download succeeded, hands update.apk to the package installer.
 */
class UpdateDownloadReceiver(
    private val downloadManager: DownloadManager,
    private val downloadId: Long,
    private val holder: MultiKindHolder
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
        context.unregisterReceiver(this)
        @Suppress("UNCHECKED_CAST")
        (holder.secondary as MutableLiveData<Boolean>).value = false
        installDownloadedApk(context, downloadManager, downloadId)
    }
}
