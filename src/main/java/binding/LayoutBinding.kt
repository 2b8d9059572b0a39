package binding

import android.view.View

/**
 * The views of the banner page layout (banner_page): its root and the two banner slots. [kind] is
 * the shrunk binding class's layout switch (20 = banner_page).
 */
class LayoutBinding(val root: View, val firstView: View, val secondView: View, val kind: Int)
