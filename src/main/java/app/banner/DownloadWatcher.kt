package app.banner

import android.app.DownloadManager
import android.os.Handler
import download.installDownloadedApk

/**
 * Follows one download of an AppDownloader every second. When it has succeeded, the APK goes to
 * the package installer and the downloader's ProgressCallback is told; when it failed or is gone,
 * following stops.
 */
class DownloadWatcher(
    private val downloadId: Long,
    private val downloadManager: DownloadManager,
    private val downloader: AppDownloader,
    private val handler: Handler
) : Runnable {
    override fun run() {
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
        val status = if (cursor != null && cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        } else DownloadManager.STATUS_FAILED
        cursor?.close()
        when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                downloader.downloadStarted = false
                installDownloadedApk(downloader.context, downloadManager, downloadId)
                downloader.progressCallback?.onDownloadComplete(downloader.packageByDownloadId[downloadId]!!)
            }
            DownloadManager.STATUS_FAILED -> downloader.downloadStarted = false
            else -> handler.postDelayed(this, 1000)
        }
    }
}
