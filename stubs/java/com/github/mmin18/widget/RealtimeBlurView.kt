// Stand-in for RealtimeBlurView (not served): a View that draws its overlay colour; blurring is rendering.
package com.github.mmin18.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class RealtimeBlurView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var overlayColor = 0xAA000000.toInt()

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(overlayColor)
    }
}
