/*
 * Starts the main activity under Robolectric and checks the self-update path. A config whose
 * forcedVersion is newer than the base version makes TaskDispatcher enqueue a DownloadManager
 * request for updateUrl, show a toast and set the updater's secondary flag to true. A completion
 * broadcast for that download's id then clears the flag and starts the package installer on the
 * download's content URI. After that, no UpdateDownloadReceiver is left registered.
 */
package download

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.holder.MultiKindHolder
import app.tasks.TaskDispatcher
import com.rennenix.zee.store.TestSupport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    /**
     * JUnit builds a new instance for each test, so the put below changes only this test's copy of
     * the config.
     */
    private val config = JSONObject(File("stubs/www/catalog/config.json").readText())

    @Test
    fun newerVersionDownloadsUpdateAndOnlyItsOwnCompletionInstallsIt() {
        val activity = TestSupport.startMain()
        val dm = activity.getSystemService(DownloadManager::class.java)
        val hub = activity.selfUpdater!!
        assertEquals(0, shadowOf(dm).requestCount) // the served forcedVersion is not newer
        val url = config.getString("updateUrl")
        TaskDispatcher(activity, config.put("forcedVersion", "1.0.1")).run() // the startup's update check

        assertEquals(activity.getString(com.rennenix.zee.store.R.string.manual_update_downloading), ShadowToast.getTextOfLatestToast())
        // The flag stays true while the update download is pending and turns false once its own
        // completion arrives.
        val flag = hub.secondary as MutableLiveData<*>
        assertEquals(true, flag.value)
        // Only one download has been enqueued at this point, so the query's first row is the
        // update's.
        val id = dm.query(DownloadManager.Query()).run { moveToFirst(); getLong(getColumnIndex(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(url, request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("Download/update.apk"))

        // Sends the completion broadcast for id n, then idles the main looper so the receiver has
        // run before the next assertions.
        val done = { n: Long -> activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, n))
            shadowOf(Looper.getMainLooper()).idle() }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // A completion for any other id must leave the flag set and start no installer.
        done(id + 1)
        assertEquals(true, flag.value)
        assertNull(shadowOf(activity).nextStartedActivity)
        done(id)
        assertEquals(false, flag.value)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://downloads/all_downloads/$id", installer.dataString)
        // Handling its own completion also unregisters the receiver.
        assertFalse(shadowOf(activity.application).registeredReceivers.any { it.broadcastReceiver is UpdateDownloadReceiver })
    }

    @Test
    fun baseVersionIsTheNameAfterTheLastDashAndOnlyNewerForcedVersionsCount() {
        val hub = TestSupport.startMain().selfUpdater!!
        assertEquals("1.0.0", hub.getBaseVersionName()) // versionName "store-1.0.0"
        // Only a strictly newer version counts: an equal or older forced version gives false.
        assertTrue(MultiKindHolder.isVersionBefore(hub.getBaseVersionName(), "1.0.1"))
        assertFalse(MultiKindHolder.isVersionBefore(hub.getBaseVersionName(), "1.0.0"))
        assertFalse(MultiKindHolder.isVersionBefore(hub.getBaseVersionName(), "0.9.9"))
    }
}
