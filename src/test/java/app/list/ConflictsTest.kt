/*
 * Checks the conflict flow end to end on a Robolectric device. Packages are installed into the
 * shadow package manager and the main screen is started. The shared AppChecker must then report
 * exactly the listed names that carry a signing certificate. The catalog's footer row opens the
 * conflicts form, which offers each flagged package in turn as an activity started for a result,
 * and each offer follows an OK from the previous one.
 */
package app.list

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.banner.AppChecker
import com.rennenix.zee.store.R
import com.rennenix.zee.store.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConflictsTest {
    @Test
    fun foreignSignedListedPackagesAreFlaggedAndEachIsOfferedInTurn() {
        // Clears the shared checker so the one fetched after start reflects this test's packages,
        // not an earlier test's.
        AppChecker.instance = null
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val flagged = listOf("ru.yandex.music", "ru.yandex.disk", "com.yandex.browser")
        for (name in flagged + "com.other.app") pm.installPackage(PackageInfo().apply {
            packageName = name
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        })
        pm.installPackage(PackageInfo().apply { packageName = "ru.yandex.taxi" }) // its lookup fails: no signing info
        val activity = TestSupport.startMain()
        val checker = AppChecker.getInstance()
        // com.other.app has the same certificate but is not reported, and the package without
        // signing info is skipped too, so only the three listed names come back.
        assertEquals(flagged.sorted(), checker.faultyPackages.sorted())

        val adapter = activity.appListAdapter!!
        assertEquals(5, adapter.itemCount)
        val footer = adapter.createViewHolder(activity.binding.appsListView, adapter.getItemViewType(4)) as FooterViewHolder
        adapter.bindViewHolder(footer, 4)
        assertEquals(activity.getString(R.string.fix_settings_title), footer.title.text)
        val sa = shadowOf(activity)
        // Both the footer's button and the whole row must start the same flow, and each round ends
        // with the form hidden again.
        for (click in listOf(footer.button, footer.itemView)) {
            click.performClick()
            assertEquals(View.VISIBLE, activity.binding.conflictsForm.visibility)
            assertEquals(3, activity.findViewById<RecyclerView>(R.id.conflictsList).adapter!!.itemCount)
            val offered = mutableListOf<String>()
            // Up to five pops, more than the three offers, so a fourth start would show up in
            // offered; each OK result is what lets the next offer begin.
            repeat(5) {
                val started = sa.nextStartedActivityForResult ?: return@repeat
                assertEquals(6378, started.requestCode)
                offered += started.intent.data!!.schemeSpecificPart
                sa.receiveResult(started.intent, Activity.RESULT_OK, null)
            }
            assertEquals(checker.faultyPackages, offered)
            activity.cancel(activity.binding.cancelButton)
            assertEquals(View.INVISIBLE, activity.binding.conflictsForm.visibility)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0.8f, activity.binding.conflictsButton.scaleX)
    }
}
