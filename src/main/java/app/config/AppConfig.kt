package app.config

typealias AppConfig = config.AppConfig

val URL: String
    get() = config.AppConfig.URL
