package app.list

import android.view.View
import org.json.JSONObject

/**
 * An update downloads and installs the listed version over the installed one, as an install does.
 */
class UpdateClickListener(
    name: String,
    packageName: String,
    adapter: AppListAdapter,
    val hash: String,
    holder: ItemViewHolder,
    item: JSONObject,
    modVersion: String
) : View.OnClickListener by InstallClickListener(name, packageName, holder, adapter, item, modVersion)
