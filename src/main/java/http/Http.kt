// OkHttp's Protocol and Headers under the names the header code uses; Headers is built through its factory.
package http

import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf

typealias Protocol = okhttp3.Protocol
typealias HeaderList = Headers

fun HeaderList(namesAndValues: Array<out String>): HeaderList = headersOf(*namesAndValues)
