package config

/**
 * The store's base URL, written by CompatHelper.applyServer from the saved server.
 */
object ServerConfig {
    lateinit var baseUrl: String
}

object AppConfig {
    val URL: String
        get() = ServerConfig.baseUrl
}
