// androidx core's EdgeEffectCompat implementations: the API 31 stretch calls and the older pull.
package edge

import android.widget.EdgeEffect

object EdgeEffectApi31 {
    fun getDistance(effect: EdgeEffect): Float = effect.distance

    fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
        effect.onPullDistance(deltaDistance, displacement)
}

object EdgeEffectLegacy {
    fun onPull(effect: EdgeEffect, deltaDistance: Float, displacement: Float) = effect.onPull(deltaDistance, displacement)
}
