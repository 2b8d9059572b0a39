/*
 * Downloads an APK named by a JSON object through the system DownloadManager into an apks folder
 * under the app's external downloads directory, after checking that the name cannot point outside
 * that folder. startDownload records the package and download id, registers a completion receiver
 * and posts a DownloadWatcher on the main looper. It then starts trackProgress, which polls the
 * download id once a second and stores a whole-number percentage. The receiver and the poller both
 * read shared fields such as downloadId and packageByDownloadId, so startDownload must run first
 * for either of them to find the right download.
 */
package app.banner

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import callback.ProgressCallback
import config.AppConfig
import org.json.JSONObject
import java.io.File

class AppDownloader(val context: Context) {
    val logTag = "AnyAppLog"
    var downloadStarted = false
    var packageName: String = ""
    var progressPercent: Int = 0
    /**
     * Maps each enqueued download id to the package name it was started for; the completion
     * receiver uses it to tell this instance's downloads apart from any others.
     */
    val packageByDownloadId = mutableMapOf<Long, String>()
    val pendingIds = mutableSetOf<Long>()
    val finishedIds = mutableSetOf<Long>()
    /**
     * Fires for every completed DownloadManager download, but only unregisters itself when the
     * finished id is one this instance enqueued, and it changes no other state.
     */
    val completionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (packageByDownloadId.containsKey(id)) {
                unregisterReceiverSafely(this)
            }
        }
    }
    var downloadId: Long = -1
    val history = mutableListOf<String>()
    var progressCallback: ProgressCallback? = null

    fun startDownload(appDetails: JSONObject, progressCallback: ProgressCallback) {
        this.progressCallback = progressCallback

        if (appDetails.has("filename") && appDetails.has("package")) {
            val fileName = appDetails.getString("filename")
            val packageName = appDetails.getString("package")
            val apksDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apks")
            val destination = File(apksDir, "$fileName.apk")
            // Resolving both paths removes segments such as '..', so a filename like '../x'
            // resolves outside apks and is rejected; the appended separator also stops a sibling
            // folder whose name merely starts with 'apks' from passing.
            if (!destination.canonicalPath.startsWith(apksDir.canonicalPath + File.separator)) {
                Log.e(logTag, "Invalid file name in JSON: '$fileName'")
                return
            }
            this.packageName = packageName
            downloadStarted = true
            Log.i(logTag, "Preparing to download $fileName.apk at location: ${destination.absolutePath}")
            val uri = Uri.parse(AppConfig.URL + "apps/" + fileName + ".apk")
            val request = DownloadManager.Request(uri).apply {
                setTitle("Demo Market")
                setDescription("Downloading $fileName.apk")
                setDestinationUri(Uri.fromFile(destination))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            }
            // The network check only logs its result; the download is enqueued whether or not a
            // connection is active.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                val networkType = when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> "Wi-Fi"
                    ConnectivityManager.TYPE_MOBILE -> "Mobile data"
                    else -> "Other network"
                }
                Log.i(logTag, "Current network type: $networkType")
            } else {
                Log.w(logTag, "No active network connection")
            }
            // Any exception from enqueueing, registering the receiver or posting the watcher lands
            // here, clears downloadStarted and skips progress tracking.
            try {
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadId = downloadManager.enqueue(request)
                packageByDownloadId[downloadId] = this.packageName
                Log.i(logTag, "Download enqueued with ID $downloadId for file $fileName.apk")
                // The same receiver object is registered on each call, and
                // unregisterReceiverSafely tolerates it already being gone.
                context.registerReceiver(completionReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                val handler = Handler(Looper.getMainLooper())
                handler.post(DownloadWatcher(downloadId, downloadManager, this, handler))
            } catch (e: Exception) {
                Log.e(logTag, "Error starting download: ${e.message}")
                downloadStarted = false
                return
            }
            // Runs only once the download is enqueued, so the query uses its downloadId.
            trackProgress(this.packageName)
        } else {
            Log.e(logTag, "Missing required fields in JSON: 'filename' or 'package'")
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * logged and dropped, so repeated calls are harmless.
     */
    fun unregisterReceiverSafely(receiver: BroadcastReceiver) {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.i("LASLog", "Receiver was not registered: ${e.message}")
        }
    }

    /**
     * The packageName argument is only passed on to the next call; the query always uses the
     * current value of the downloadId field.
     */
    fun trackProgress(packageName: String) {
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).query(query)

        if (cursor != null && cursor.moveToFirst()) {
            // These are column positions, not values; getColumnIndex returns -1 when a column is
            // absent, which skips the update.
            val bytesDownloaded = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalBytes = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

            if (bytesDownloaded != -1 && totalBytes != -1) {
                // Multiplying before dividing keeps integer precision. For example, 512 of 2048
                // bytes gives 51200 / 2048 = 25. An unknown total (-1) gives 0, not a negative percent.
                progressPercent = ((cursor.getLong(bytesDownloaded) * 100) / cursor.getLong(totalBytes)).toInt().coerceAtLeast(0)
                "$progressPercent%".also(::println)
            }
        }
        cursor?.close()

        // Handler() binds to the calling thread's Looper, so this needs a thread that has one;
        // re-posting every 1000 ms makes each call start a repeating poll.
        Handler().postDelayed({ trackProgress(packageName) }, 1000)
    }
}
