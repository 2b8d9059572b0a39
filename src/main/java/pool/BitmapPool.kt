// Glide's BitmapPool under the name the encoder code uses.
package pool

typealias BitmapPool = com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
