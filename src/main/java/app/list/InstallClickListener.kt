package app.list

import android.view.View
import org.json.JSONObject

/**
 * Starts the item's download, or queues it while another download runs, and rebinds the row so it
 * shows the progress or the queued colour.
 */
class InstallClickListener(
    val name: String,
    val packageName: String,
    val holder: ItemViewHolder,
    val adapter: AppListAdapter,
    val item: JSONObject,
    val modVersion: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (adapter.downloader.downloadStarted) {
            adapter.queue.add(item.toString())
        } else {
            adapter.downloader.startDownload(item, adapter)
        }
        adapter.notifyDataSetChanged()
    }
}
