// Glide's Options under the name the encoder code uses, and the file encoder the holder implements.
package encoder

import java.io.File

typealias EncodeOptions = com.bumptech.glide.load.Options

/** Glide's ResourceEncoder, with the encode strategy given as its ordinal. */
interface FileEncoder {
    fun getEncodeStrategy(options: EncodeOptions): Int

    fun encode(toEncode: Any, file: File, options: EncodeOptions): Boolean
}
