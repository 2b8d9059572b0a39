// Play services' app set ID expiry task, run daily by the holder.
package tasks

import android.content.Context
import android.util.Log
import app.holder.MultiKindHolder
import java.util.Calendar

class AppSetIdExpiryTask(@JvmField val holder: MultiKindHolder) : Runnable {
    /** Drops the stored app set ID once it has not been used for 13 months. */
    override fun run() {
        val context = holder.primary as Context
        val preferences = MultiKindHolder.getAppSetPreferences(context)
        val lastUsedTime = preferences.getLong("app_set_id_last_used_time", -1L)
        val expiry = Calendar.getInstance()
        expiry.add(Calendar.MONTH, -13)
        if (lastUsedTime == -1L || lastUsedTime >= expiry.timeInMillis) {
            return
        }
        if (!preferences.edit().remove("app_set_id").remove("app_set_id_last_used_time").commit()) {
            Log.e("AppSet", "Failed to clear the expired app set ID for App " + context.packageName)
        }
    }
}
