package app.tasks

import config.AppConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads a file to the store server by HTTP PUT. */
class UploadClient {
    private val httpClient = OkHttpClient()

    /** PUTs [bytes] to the store URL + [remotePath]; true when the server answers with a 2xx status. */
    fun upload(bytes: ByteArray, remotePath: String): Boolean {
        val request = Request.Builder().url(AppConfig.URL + remotePath).put(bytes.toRequestBody()).build()
        httpClient.newCall(request).execute().use { response ->
            return response.isSuccessful
        }
    }
}
