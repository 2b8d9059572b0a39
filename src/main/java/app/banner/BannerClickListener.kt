/*
 * Opens a banner's business link in whatever app handles ACTION_VIEW, reporting the click to
 * AppMetrica first. Both branches of the type switch do the same work, so every type value behaves
 * alike.
 */
package app.banner

import android.content.Intent
import android.net.Uri
import android.view.View
import io.appmetrica.analytics.AppMetrica
import model.BannerData
import org.json.JSONObject

class BannerClickListener(val banner: BannerData, val holder: BannerViewHolder, val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                val link = banner.businessLink
                // A null link does nothing at all, not even the analytics event.
                if (link != null) {
                    // JSONObject.quote wraps fullTitle as a quoted, escaped JSON string, so a
                    // title containing quotes keeps the event JSON valid.
                    AppMetrica.reportEvent("BannerEvent", """{"Action":"Banner_Clicked", "FullTitle":${JSONObject.quote(banner.fullTitle)}}""")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    holder.context.startActivity(intent)
                }
            }
            else -> {
                val link = banner.businessLink
                if (link != null) {
                    AppMetrica.reportEvent("BannerEvent", """{"Action":"Banner_Clicked", "FullTitle":${JSONObject.quote(banner.fullTitle)}}""")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    holder.context.startActivity(intent)
                }
            }
        }
    }
}
