/*
 * Holds one banner page's binding together with the context that its click listeners use to start
 * activities.
 */
package app.banner

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import binding.BannerPageBinding

class BannerViewHolder(val binding: BannerPageBinding, val context: Context) : RecyclerView.ViewHolder(binding.root)
