package base

import androidx.appcompat.app.AppCompatDelegate
import java.lang.ref.WeakReference

/**
 * AppCompatDelegate's default-night-mode registry: the mode is AppCompat's, and AppCompat applies a
 * new mode to the delegates of the running activities itself, so no delegate is listed here.
 */
abstract class ActivityRegistry {
    companion object {
        var mode: Int
            get() = AppCompatDelegate.getDefaultNightMode()
            set(value) = AppCompatDelegate.setDefaultNightMode(value)

        val lock = Any()

        val instances = ArrayList<WeakReference<ActivityRegistry?>>()
    }
}

interface Refreshable {
    fun refresh(allowRecreation: Boolean, applyToConfiguration: Boolean): Boolean
}
