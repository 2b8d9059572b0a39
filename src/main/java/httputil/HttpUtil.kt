// OkHttp's internal format helper: String.format in the US locale.
package httputil

import java.util.Locale

object HttpUtil {
    fun format(format: String, vararg args: Any): String = String.format(Locale.US, format, *args)
}
