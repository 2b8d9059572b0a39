package app.banner

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import binding.LayoutBinding
import e0.X_2

/**
 * Keeps the binding and context so binding and click code can reach both.
 */
class BannerViewHolder(val binding: LayoutBinding, val context: Context) : X_2(binding.root as ConstraintLayout)
