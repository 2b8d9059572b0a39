/*
 * Fills the activity's app list from the fetched JSON array, or shows the request panel when the
 * HTTP status is not successful or the body cannot be parsed.
 */
package app.settings.handlers

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.rennenix.zee.store.R
import com.rennenix.zee.store.activity.MainActivity
import app.decoration.SpacingDecoration
import app.list.AppListAdapter
import okhttp3.Response
import org.json.JSONArray

suspend fun loadApps(result: Response, json: String?, activity: MainActivity) {
    if (result.isSuccessful) {
        try {
            // A null body throws here and, like malformed JSON, is caught below, falling back to
            // the request panel.
            val apps = JSONArray(json!!)
            // Two-column grid; the adapter is kept on the activity as appListAdapter.
            val layoutManager = GridLayoutManager(activity, 2)
            activity.binding.appsListView.layoutManager = layoutManager
            activity.appListAdapter = AppListAdapter(activity, apps)
            activity.binding.appsListView.adapter = activity.appListAdapter
            activity.binding.appsListView.addItemDecoration(
                SpacingDecoration(activity.resources.getDimensionPixelSize(R.dimen.spacing))
            )
            // The list is shown only once the adapter and layout are in place.
            activity.binding.appsListView.visibility = View.VISIBLE
        } catch (e: Exception) {
            activity.showRequestPanel()
            e.printStackTrace()
        }
    } else {
        activity.showRequestPanel()
    }
}
