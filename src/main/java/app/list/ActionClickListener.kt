package app.list

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennenix.zee.store.R
import com.rennenix.zee.store.activity.MainActivity

/**
 * The conflicts footer's button, and its row (fromRow): both open the conflicts form listing the
 * flagged packages and offer the first one for uninstall. Each confirmed result (request 6378,
 * MainActivity.onActivityResult) offers the next.
 */
class ActionClickListener(val adapter: AppListAdapter, val fromRow: Boolean = false) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = adapter.context as MainActivity
        val appChecker = adapter.appChecker
        val conflictsList = activity.findViewById<RecyclerView>(R.id.conflictsList)!!
        conflictsList.layoutManager = LinearLayoutManager(activity)
        conflictsList.adapter = StringListAdapter(appChecker.faultyPackages)
        activity.binding.conflictsForm.visibility = View.VISIBLE
        appChecker.selectedPackageNumber = 0
        appChecker.uninstall(activity)
        appChecker.selectedPackageNumber += 1
    }
}
