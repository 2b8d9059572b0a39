package app.banner

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import model.BannerData

/**
 * Puts the loaded bitmap into the page's first slot (or [slot]) and makes it open [banner] on click,
 * as BannerClickListener [type]. [second] is the page's other banner (null on a page of one).
 */
open class FirstBannerTarget(
    val holder: BannerViewHolder,
    val banner: BannerData,
    val second: BannerData?,
    private val slot: ImageView = holder.binding.firstView,
    private val type: Int = 0
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        slot.setImageBitmap(resource)
        slot.visibility = View.VISIBLE
        slot.setOnClickListener(BannerClickListener(banner, holder, type))
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        slot.setImageDrawable(placeholder)
    }
}
