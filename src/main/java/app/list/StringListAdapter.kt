package app.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rennenix.zee.store.R

/**
 * Shows each string as one row. Changes to stringList appear only after a notify call on this
 * adapter.
 */
class StringListAdapter(val stringList: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item, parent, false)

        return TextViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates TextViewHolder, so this cast holds for every row.
        with(holder as TextViewHolder) {
            // Get element from your dataset at this position and replace the contents of the view
            // with that element
            title.text = stringList[position]
        }
    }

    override fun getItemCount() = stringList.size

}
