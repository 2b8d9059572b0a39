/*
 * Shows each banner page as a pair of images in a RecyclerView adapter, which BannerScheduler
 * places on its ViewPager2. onCreateViewHolder inflates the page layout and checks that its two
 * image views and guideline exist before wrapping them in a binding. onBindViewHolder has Glide
 * load each non-null image URL into a target built from the holder and the banner data, and hides
 * the view whose URL is missing.
 */
package app.banner

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.RecyclerView
import binding.BannerPageBinding
import binding.ViewBindings
import com.bumptech.glide.Glide
import com.rennenix.zee.store.R
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import model.BannerData

class BannerAdapter(val banners: ArrayList<Pair<BannerData, BannerData?>>,
    val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.banner_page, parent, false)
        // Id of the first required view that is missing from the inflated layout
        var missingId = R.id.bannerFirst
        val firstImage = ViewBindings.findChildViewById(view, R.id.bannerFirst) as ImageView?
        if (firstImage != null) {
            // Each passing check advances missingId to the next view, so the exception names the
            // first absent one; for example, it reports bannerSecond when only bannerFirst exists.
            missingId = R.id.bannerSecond
            val secondImage = ViewBindings.findChildViewById(view, R.id.bannerSecond) as ImageView?
            if (secondImage != null) {
                missingId = R.id.bannerGuide
                // The guideline is only checked for presence; the binding keeps just the root and
                // the two images.
                if (ViewBindings.findChildViewById(view, R.id.bannerGuide) as Guideline? != null) {
                    val binding = BannerPageBinding(view as ConstraintLayout, firstImage, secondImage)
                    Log.d("LASLog", "Banner view holder created")
                    return BannerViewHolder(binding, context)
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun getItemCount(): Int = banners.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val banner = banners[position] // Получаем пару баннеров
        // This cast holds because onCreateViewHolder only ever returns a BannerViewHolder.
        val binding = (holder as BannerViewHolder).binding
        val img1: BannerData = banner.first
        val img2: BannerData? = banner.second
        // FIT_CENTER has Glide decode the bitmap at a reduced size that fits within the target
        // while keeping its aspect ratio.
        val scaleType = DownsampleStrategy.FIT_CENTER
        if (img1.imageUrl != null) {
            Log.d("LASLog", "Banner 1: ${img1.imageUrl}")
            // FirstBannerTarget is given both banners of the page, while SecondBannerTarget gets
            // only the second one.
            Glide.with(binding.firstView.context)
                .asBitmap()
                .load(img1.imageUrl)
                .apply(RequestOptions()
                    .downsample(scaleType))
                .into(FirstBannerTarget(holder, img1, img2))
        } else {
            binding.firstView.visibility = View.GONE
        }
        // The safe call covers both a missing second banner, as on single-mode pages, and a second
        // banner that has no URL.
        if (img2?.imageUrl != null) {
            Log.d("LASLog", "Banner 2: ${img2.imageUrl}")
            Glide.with(binding.secondView.context)
                .asBitmap()
                .load(img2.imageUrl)
                .apply(RequestOptions()
                    .downsample(scaleType))
                .into(SecondBannerTarget(holder, img2))
        } else {
            binding.secondView.visibility = View.GONE
        }
    }
}
