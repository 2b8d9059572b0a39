// Glide's BitmapEncoder under the name the encoder code uses, and BitmapResource built with pool first.
package bitmap

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource

typealias BitmapFileEncoder = com.bumptech.glide.load.resource.bitmap.BitmapEncoder

fun BitmapResourceWrapper(pool: BitmapPool, bitmap: Bitmap): BitmapResource = BitmapResource(bitmap, pool)
