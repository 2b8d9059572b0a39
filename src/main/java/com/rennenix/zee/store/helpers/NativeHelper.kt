package com.rennenix.zee.store.helpers

import android.app.Activity

/**
 * The app's calls into its native library, which store.onCreate loads.
 */
class NativeHelper {
    external fun onResume(activity: Activity)

    companion object {
        @JvmStatic
        val instance = NativeHelper()
    }
}
