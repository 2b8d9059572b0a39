package app.banner

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import binding.LayoutBinding
import e0.X_2
import e0.y_2
import model.BannerData

class BannerAdapter(val banners: ArrayList<Pair<BannerData, BannerData?>>,
    val context: Context) : y_2() {

    /**
     * Each required view is checked in turn. missingId always holds the id being checked, so the
     * error names the first one absent.
     */
    override fun f(parent: ViewGroup, viewType: Int): X_2 {
        val view = LayoutInflater.from(parent.context).inflate(2131492895, parent, false)
        // Id of the first required view that is missing from the inflated layout
        var missingId = 2131296347
        val firstImage = com.bumptech.glide.e.w(view, 2131296347) as ImageView?
        if (firstImage != null) {
            missingId = 2131296348
            val secondImage = com.bumptech.glide.e.w(view, 2131296348) as ImageView?
            if (secondImage != null) {
                missingId = 2131296500
                if (com.bumptech.glide.e.w(view, 2131296500) as Guideline? != null) {
                    val binding = LayoutBinding(view as ConstraintLayout, firstImage, secondImage, 20)
                    Log.d("LASLog", "Banner view holder created")
                    return BannerViewHolder(binding, context)
                }
            }
        }
        // Turns the numeric id into a readable resource name for the exception message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * One item per page. A page holds a pair of banners.
     */
    override fun a(): Int = banners.size

    /**
     * The second banner of a pair is optional. Any slot without an image URL is hidden instead of
     * loaded.
     */
    override fun e(holder: X_2, position: Int) {
        val banner = banners[position] // Получаем пару баннеров
        val view = (holder as BannerViewHolder).binding
        val img1: BannerData = banner.first
        val img2: BannerData? = banner.second
        val scaleType = z0.k_2.b
        // A null image URL hides the first slot rather than leaving an empty image.
        if (img1.imageUrl != null) {
            Log.d("LASLog", "Banner 1: ${img1.imageUrl}")
            com.bumptech.glide.b.e((view.firstView as ImageView).context)
                .c()
                .u(img1.imageUrl)
                .a(P0.e()
                    .h()
                    .e()
                    .l()
                    .d(scaleType))
                .t(FirstBannerTarget(holder, img1, img2))
        } else {
            (view.firstView as ImageView).visibility = View.GONE
        }
        // Covers both a missing second banner and one without an image URL.
        if (img2?.imageUrl != null) {
            Log.d("LASLog", "Banner 2: ${img2.imageUrl}")
            com.bumptech.glide.b.e((view.secondView as ImageView).context)
                .c()
                .u(img2.imageUrl)
                .a(P0.e()
                    .h()
                    .e()
                    .l()
                    .d(scaleType))
                .t(SecondBannerTarget(holder, img2))
        } else {
            (view.secondView as ImageView).visibility = View.GONE
        }
    }
}
