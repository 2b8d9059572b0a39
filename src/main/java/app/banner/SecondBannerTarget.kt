package app.banner

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import model.BannerData

/**
 * Puts the loaded bitmap into the page's second slot and makes it open [banner] on click.
 */
class SecondBannerTarget(val holder: BannerViewHolder, val banner: BannerData) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val view = holder.binding.secondView as ImageView
        view.setImageBitmap(resource)
        view.visibility = View.VISIBLE
        view.setOnClickListener(BannerClickListener(banner, holder, 1))
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        (holder.binding.secondView as ImageView).setImageDrawable(placeholder)
    }
}
