package app.list

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The conflicts footer row (layout app_item_footer); AppListAdapter fills in the views.
 */
class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var title: TextView
    lateinit var subtitle: TextView
    lateinit var button: Button
}
