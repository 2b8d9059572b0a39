import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rennenix.zee.store.TestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the Application from the manifest, then MainActivity as the launcher starts it,
 * against the stub store server; lets the startup and the catalog fetch run, prints each visible
 * view with its text and ends. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = TestSupport.startMain()
        TestSupport.waitFor("rows") { activity.binding.appsListView.childCount > 0 || activity.binding.requestForm.isShown }
        println("==== " + activity.javaClass.simpleName + " ====")
        print(activity.window.decorView.findViewById(android.R.id.content), "")
    }

    private fun print(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id > 0 && view.id ushr 24 != 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString()?.replace("\n", " | ")
        println(indent + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
