// OkHttp's StatusLine (kind 6 of a merged class): the parsed protocol, code and message of a response.
package app.tasks

import okhttp3.Protocol

class StatusLine(
    @JvmField val protocol: Protocol,
    @JvmField val code: Int,
    @JvmField val message: String,
    @JvmField val kind: Int
)
