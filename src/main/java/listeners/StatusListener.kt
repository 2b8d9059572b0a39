// Play services' listener for a module availability result.
package listeners

import com.google.android.gms.common.api.ApiException

fun interface StatusListener {
    fun onStatus(result: ApiException)
}
