// Play services' listener for a module availability result.
package listeners

import results.StatusResult

fun interface StatusListener {
    fun onStatus(result: StatusResult)
}
