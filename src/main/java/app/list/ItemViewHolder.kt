package app.list

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * One catalog row (layout app_item); AppListAdapter fills in the views when it creates the holder.
 */
class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var title: TextView
    lateinit var description: TextView
    lateinit var progressText: TextView
    lateinit var versionText: TextView
    lateinit var icon: ImageView
    lateinit var installButton: Button
    lateinit var progressIndicator: CircularProgressIndicator
    lateinit var deleteButton: Button
    lateinit var updateButton: Button
}
