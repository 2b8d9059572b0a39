package app.banner

import model.BannerData

/**
 * Puts the loaded bitmap into the page's second slot and makes it open [banner] on click.
 */
class SecondBannerTarget(holder: BannerViewHolder, banner: BannerData) :
    FirstBannerTarget(holder, banner, null, holder.binding.secondView, 1)
