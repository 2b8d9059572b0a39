package model

/**
 * One banner: its image, the link a click opens (none: the click does nothing) and the advertiser's
 * full title reported on click.
 */
data class BannerData(val imageUrl: String?, val businessLink: String?, val fullTitle: String)
