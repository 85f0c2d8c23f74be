/*
 * Connection settings: an endpoint URL, a mutable token and token version, and retry and
 * background limits that default to the companion constants.
 */
package com.lorvirio.alarmmobile.core.websocket.helpers

data class SocketConfigs(
    val url: String = "",
    var token: String = "",
    var tokenVersion: String = "",
    val maxRetryIntervalSeconds: Int = DEFAULT_MAX_RETRY_INTERVAL_SECONDS,
    val maxRetries: Int = DEFAULT_MAX_RETRIES,
    val maxBackgroundSeconds: Int = DEFAULT_MAX_BACKGROUND_SECONDS
) {
    /**
     * Takes only the URL and credentials, so Java callers, who cannot use Kotlin default arguments
     * here, get the default limits.
     */
    constructor(
        url: String,
        token: String,
        tokenVersion: String
    ): this(
            url,
            token,
            tokenVersion,
            DEFAULT_MAX_RETRY_INTERVAL_SECONDS,
            DEFAULT_MAX_RETRIES,
            DEFAULT_MAX_BACKGROUND_SECONDS
    )

    /**
     * Shared defaults: a 10-second retry interval cap, 10 retries and 30 background seconds.
     */
    companion object {
        const val DEFAULT_MAX_RETRY_INTERVAL_SECONDS = 10
        const val DEFAULT_MAX_RETRIES = 10
        const val DEFAULT_MAX_BACKGROUND_SECONDS = 30
    }
}
