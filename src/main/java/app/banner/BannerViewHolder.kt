package app.banner

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import binding.LayoutBinding

/**
 * Keeps the binding and context so binding and click code can reach both.
 */
class BannerViewHolder(val binding: LayoutBinding, val context: Context) : RecyclerView.ViewHolder(binding.root as ConstraintLayout)
