/*
 * Holds a list row and the TextView with id text, found once at creation.
 */
package app.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rennenix.zee.store.R

class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val title: TextView = itemView.findViewById(R.id.text)

}
