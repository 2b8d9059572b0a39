package app.util

import android.app.Activity

object DisplayIdHelper {
    /** The id of the display the activity is shown on (0 = the default display). */
    fun currentDisplayId(activity: Activity): Int {
        // The activity's own window manager reports the display its window is on.
        @Suppress("DEPRECATION")
        return activity.windowManager.defaultDisplay.displayId
    }
}
