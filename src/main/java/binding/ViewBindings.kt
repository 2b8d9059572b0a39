package binding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    /**
     * Finds the view with [id] among the descendants of [rootView], or null when none has it.
     */
    @JvmStatic
    fun findChildViewById(rootView: View, id: Int): View? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            val view = rootView.getChildAt(i).findViewById<View>(id)
            if (view != null) return view
        }
        return null
    }
}
