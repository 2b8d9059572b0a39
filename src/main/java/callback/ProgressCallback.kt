package callback

/**
 * Told by the download follower (app.banner.DownloadWatcher) when a download has completed
 * and its APK went to the package installer.
 */
interface ProgressCallback {
    fun onDownloadComplete(packageName: String)
}
