// Appcompat's drawable manager under the name the helper uses: getInstance() is AppCompatDrawableManager.get().
package drawable

import androidx.appcompat.widget.AppCompatDrawableManager

object DrawableManager {
    fun getInstance(): AppCompatDrawableManager = AppCompatDrawableManager.get()
}
