package binding

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The views of the banner page layout (banner_page): its root and the two banner slots.
 */
class BannerPageBinding(val root: ConstraintLayout, val firstView: ImageView, val secondView: ImageView)
