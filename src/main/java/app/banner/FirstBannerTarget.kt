package app.banner

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import model.BannerData

/**
 * Puts the loaded bitmap into the page's first slot and makes it open [banner] on click. [second] is
 * the page's other banner (null on a page of one).
 */
class FirstBannerTarget(val holder: BannerViewHolder, val banner: BannerData, val second: BannerData?) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val view = holder.binding.firstView as ImageView
        view.setImageBitmap(resource)
        view.visibility = View.VISIBLE
        view.setOnClickListener(BannerClickListener(banner, holder, 0))
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        (holder.binding.firstView as ImageView).setImageDrawable(placeholder)
    }
}
