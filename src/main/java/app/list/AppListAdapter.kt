/*
 * Shows store entries from a JSON array as rows and picks each row's install, update or delete
 * button by comparing the installed package version and a stored adaptation version with the
 * entry. Downloads share one AppDownloader. The queue holds serialized items waiting their turn.
 * processQueue starts the first queued item, and onDownloadComplete, as the ProgressCallback,
 * stores the adaptation, continues the queue and rebinds the rows. While a download runs,
 * updateProgress polls every 500 ms and rebinds all rows once it stops.
 */
package app.list

import config.AppConfig
import app.image.ImageTransform
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.banner.AppChecker
import app.banner.AppDownloader
import callback.ProgressCallback
import com.rennenix.zee.store.R
import app.touch.PressScaleTouchListener
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows one row per JSON object in items, plus a single footer row whenever
 * appChecker.faultyPackages is non-empty.
 */
class AppListAdapter(
 val context: Context, val items: JSONArray) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ProgressCallback {

 val downloader = AppDownloader (context)
 /**
  * Entries are stored as item.toString(), and binding matches them against the toString() of a
  * freshly parsed item, so a match needs the same string form.
  */
 val queue = ArrayList<String>()
 /**
  * Reading this before it is assigned throws UninitializedPropertyAccessException.
  */
 lateinit var recyclerView: RecyclerView
 val VIEW_TYPE_ITEM = 1
 val VIEW_TYPE_FOOTER = 2

 val appChecker = AppChecker.getInstance()

 override fun getItemViewType(position: Int): Int {
  // Position items.length() is one past the last entry, so with 3 entries and faulty packages,
  // position 3 is the footer.
  return if (position == items.length() && !appChecker.faultyPackages.isEmpty()) VIEW_TYPE_FOOTER else VIEW_TYPE_ITEM
 }

 override fun getItemCount(): Int {
  val itemCount = items.length()
  // With 3 entries the count is 3, or 4 when appChecker lists faulty packages, which makes room
  // for the footer row.
  return if (appChecker.faultyPackages.isEmpty()) {
   itemCount
  } else {
   itemCount + 1
  }
 }

 override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
  val inflater = LayoutInflater.from(context)
  return when (viewType) {
   VIEW_TYPE_ITEM -> {
    val view = inflater.inflate(R.layout.app_item, parent, false)
    val holder = ItemViewHolder(view)
    holder.title = view.findViewById(R.id.mainText)
    holder.description = view.findViewById(R.id.AppDescription)
    holder.progressText = view.findViewById(R.id.progressText)
    holder.versionText = view.findViewById(R.id.versionText)
    holder.icon = view.findViewById(R.id.appIcon)
    view.findViewById<ImageView>(R.id.appIconBadge)
    holder.installButton = view.findViewById(R.id.install)
    holder.progressIndicator = view.findViewById(R.id.progressIndicator)
    holder.deleteButton = view.findViewById(R.id.delete)
    holder.updateButton = view.findViewById(R.id.update)
    holder
   }
   VIEW_TYPE_FOOTER -> {
    val view = inflater.inflate(R.layout.app_item_footer, parent, false)
    val holder = FooterViewHolder(view)
    holder.title = view.findViewById(R.id.footerTitle)
    holder.subtitle = view.findViewById(R.id.subText)
    holder.button = view.findViewById(R.id.fix)
    holder
   }
   else -> throw IllegalArgumentException("Invalid view type")
  }
 }

 override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
  val viewType =  holder.itemViewType

  if (viewType == VIEW_TYPE_ITEM) {
   try {
    // Each of these getString calls throws if its key is missing. The empty catch at the end then
    // leaves the recycled row showing whatever it was last bound to.
    val item = JSONObject(items[position].toString())
    val name = item.getString("name")
    val description = item.getString("desc")
    val filename = item.getString("filename")
    val packageName = item.getString("package")
    val version = item.getString("version")
    val modVersion = item.getString("adaptation")
    val hash = item.getString("signature")
    // Building text description

    val installDesc = if (modVersion == "null") "" else "Адаптация: $modVersion"

    (holder as ItemViewHolder).let {

     it.title.text = name
     it.description.text = description
     it.versionText.text = "Версия: $version\n$installDesc"

     // The icon URL is AppConfig.URL + "img/" + filename + ".png", loaded as a square of icon_side
     // pixels with rounded corners.
     Picasso.get().load(AppConfig.URL + "img/" + filename + ".png")
      .resize(
       context.resources.getDimensionPixelSize(R.dimen.icon_side),
       context.resources.getDimensionPixelSize(R.dimen.icon_side)
      ).transform(ImageTransform(
       context.resources.getDimensionPixelSize(R.dimen.tiny_corner_radius)
      ))
      .into(it.icon)

    var isInstalled = false

     val packageManager = context.packageManager

     // getPackageInfo throws for a package that is not installed, so isInstalled stays false.
     try {
      packageManager.getPackageInfo(
       packageName,
       0
      )
      isInstalled = true
     } catch (_: Exception) {
     }

     val isRadarPackage = appChecker.radarPackages.contains(packageName)

     // actualVersion stays true for packages that are not installed, so the update branch never
     // applies to them.
     var actualVersion = true

     if (isInstalled) {
       // Compare version
      var sameVersion = false
      try {
       val found = packageManager.getPackageInfo(packageName, 0)
       val curVersion = found.versionName.toString()

       sameVersion = curVersion == version
      } catch (_: Exception) {
      }

      // check mod version
      val installedModVersion = context.getSharedPreferences("adaptVersions", Context.MODE_PRIVATE)
       .getString(packageName, "0.0.0")
      // An entry without adaptation matches a package that has no stored value (default "0.0.0").
      // Otherwise the stored text must equal the entry's adaptation: for example, stored "1.2" and
      // entry "1.2" count as fresh, but stored "1.1" does not.
      val freshModVersion = (installedModVersion.toString() == "0.0.0" && modVersion == "null") || installedModVersion.toString() == modVersion

      actualVersion = sameVersion && freshModVersion
     }

     // Later blocks overwrite earlier ones. Installed and current shows only delete, unless it is
     // a radar package, which shows nothing. Not installed shows install, or shows nothing plus a
     // note for radar packages. Installed but outdated shows only update.
     if(isInstalled && actualVersion){
      it.installButton.visibility = View.INVISIBLE
      it.updateButton.visibility = View.INVISIBLE
      it.deleteButton.visibility = View.VISIBLE
     }

     if(isInstalled && actualVersion && isRadarPackage){
      it.installButton.visibility = View.INVISIBLE
      it.updateButton.visibility = View.INVISIBLE
      it.deleteButton.visibility = View.INVISIBLE
     }

     if(!isInstalled && !isRadarPackage){
      it.installButton.visibility = View.VISIBLE
      it.deleteButton.visibility = View.INVISIBLE
      it.updateButton.visibility = View.INVISIBLE
     }

     if(!isInstalled && isRadarPackage){
      it.installButton.visibility = View.INVISIBLE
      it.deleteButton.visibility = View.INVISIBLE
      it.updateButton.visibility = View.INVISIBLE
      it.description.text = "$description\nНеобходима первичная установка"
     }

     if(!actualVersion && isInstalled){
      it.installButton.visibility = View.INVISIBLE
      it.deleteButton.visibility = View.INVISIBLE
      it.updateButton.visibility = View.VISIBLE
     }

     // Show/hide progress
     val progressBar = it.progressIndicator
     progressBar.setIndicatorColor(ContextCompat.getColor(context, R.color.md_theme_dark_primary))
     it.progressText.visibility = View.GONE

     // && binds tighter than ||, so the row shows progress when its package is the active download
     // or when the item is waiting in the queue.
     if (downloader.packageName == packageName && downloader.downloadStarted || queue.contains(
       item.toString()
      )
     ) {
      progressBar.visibility = View.VISIBLE
      it.icon.alpha = 0.3f
      // Show pending or active
      if (!queue.contains(item.toString())) {
       it.progressText.visibility = View.VISIBLE
       updateProgress(it.progressText)
      } else progressBar.setIndicatorColor(ContextCompat.getColor(context, R.color.md_theme_dark_outline)) // Set color if queued
     } else {
      progressBar.visibility = View.INVISIBLE
      it.icon.alpha = 1f
     }

     // Every button and the row itself scale when pressed.
     arrayOf(it.installButton, it.deleteButton, it.updateButton, holder.itemView).forEach {
      view -> view.setOnTouchListener(PressScaleTouchListener())
     }

     // Buttons logic
     it.installButton.setOnClickListener(
      InstallClickListener(name, packageName, holder, this, item, modVersion)
     )
     it.updateButton.setOnClickListener(
      UpdateClickListener(name, packageName, this, hash, holder, item, modVersion)
     )
     // The tap and long-tap listeners capture isInstalled at bind time, so they act on that state
     // until the row is rebound.
     it.itemView.setOnClickListener(
      OpenAppClickListener(isInstalled, this, packageName, name)
     )
     it.itemView.setOnLongClickListener(
      SettingsLongClickListener(isInstalled, this, name, packageName)
     )
     it.deleteButton.setOnClickListener(
      DeleteClickListener(isInstalled, name, packageName, this, holder)
     )

    }
   } catch (e: Exception) {
   }
  } else if (viewType == VIEW_TYPE_FOOTER) {
   with(holder as FooterViewHolder) {
    title.text = context.getString(R.string.fix_settings_title)
    subtitle.text = context.getString(R.string.fix_settings_subtitle)
    arrayOf(button, itemView).forEach {
     view -> view.setOnTouchListener(PressScaleTouchListener())
    }
    button.setOnClickListener(ActionClickListener(this@AppListAdapter))
    // The footer button and the whole footer row use the same listener, and the row passes true as
    // the second argument.
    itemView.setOnClickListener(ActionClickListener(this@AppListAdapter, true))
   }
  }
 }

 /**
  * Does nothing when the queue is empty. Passing this as the callback routes the finished download
  * back to onDownloadComplete, which calls this again, so the queue drains one item at a time.
  */
 fun processQueue(){
  if(queue.isNotEmpty()) {
   val itemFirst = JSONObject(queue[0])
   downloader.startDownload(itemFirst, this)
   queue.removeAt(0)
  }
 }

 fun updateProgress(tv: TextView) {
  // Code to display progress
  if (downloader.progressPercent >= 0) {
   tv.text = "${downloader.progressPercent}%"
  }
  // Refresh the progress again after a short delay
  val handler = Handler()
  handler.postDelayed(
   {
    // Polling repeats while downloadStarted is true. Once it turns false, all rows are rebound so
    // the buttons follow the new install state.
    if (downloader.downloadStarted) updateProgress(tv) else notifyDataSetChanged()
   },
   500 // Interval in milliseconds
  )
 }

 /**
  * Rebinds every row, so buttons follow what was installed or removed meanwhile.
  */
 fun reload() {
  notifyDataSetChanged()
 }

 /**
  * A finished download of packageName: its item's adaptation is stored, the next queued item
  * starts and the rows are rebound.
  */
 override fun onDownloadComplete(packageName: String) {
  // Each entry with this package gets its adaptation written under the package key, which binding
  // reads back during the version check. If several entries match, the last one wins.
  for (i in 0 until items.length()) {
   val item = items.getJSONObject(i)
   if (item.getString("package") == packageName) {
    context.getSharedPreferences("adaptVersions", Context.MODE_PRIVATE).edit()
     .putString(packageName, item.getString("adaptation")).apply()
   }
  }
  // The next download is started before rebinding, so the rows are drawn from the queue without
  // the item that just started.
  processQueue()
  notifyDataSetChanged()
 }

}
