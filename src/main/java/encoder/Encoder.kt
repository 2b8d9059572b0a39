// The file encoder the holder implements.
package encoder

import com.bumptech.glide.load.Options
import java.io.File

/** Glide's ResourceEncoder, with the encode strategy given as its ordinal. */
interface FileEncoder {
    fun getEncodeStrategy(options: Options): Int

    fun encode(toEncode: Any, file: File, options: Options): Boolean
}
