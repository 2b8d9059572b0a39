// Play services' ApiException under the name the listener code uses.
package results

typealias StatusResult = com.google.android.gms.common.api.ApiException
