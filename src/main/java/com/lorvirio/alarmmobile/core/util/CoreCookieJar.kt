package com.lorvirio.alarmmobile.core.util

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Used as a default CookieJar for OkHttpClient
 * Maps Cookies for the hostwhere they were set
 * and present them upon matching requests
 */
object CoreCookieJar : CookieJar {
    /**
     * Keyed by cookie domain rather than request host, so loadForRequest scans every list and
     * relies on Cookie.matches.
     */
    private val cookieMap = ConcurrentHashMap<String, MutableList<Cookie>>()

    /**
     *  Saves cookies into the cookieMap
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cookie ->
            val hostCookies = cookieMap.getOrPut(cookie.domain) { mutableListOf() }
            // Each domain's list is changed and read under its own lock, as calls run at once.
            synchronized(hostCookies) {
                // Replaces any cookie with the same name in this domain and prunes expired ones.
                // Path is not part of the match.
                hostCookies.removeAll { it.isExpired() || it.name == cookie.name }
                // An already expired cookie acts as a delete: the old one is removed and nothing
                // is added.
                if (!cookie.isExpired()) {
                    hostCookies.add(cookie)
                }
            }
        }
    }

    /**
     *  Returns an immutable list of Cookies matching the given request Url
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return buildList {
            cookieMap.values.forEach { hostCookies ->
                synchronized(hostCookies) {
                    hostCookies.forEach { cookie ->
                        if (cookie.matches(url) && !cookie.isExpired()) {
                            add(cookie)
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the cookieMap removing all Cookies
     */
    fun reset() {
        cookieMap.clear()
    }

    /**
     *  Retrieves a string representing cookies matching cleaned up url.
     *  Format: key1=value1;key2=value2; ...
     */
    fun getCookieString(url: String): String {
        // A url that cannot be parsed gives an empty string.
        return url.toHttpUrlOrNull()?.let { httpUrl ->
            loadForRequest(httpUrl).joinToString(";") { cookie -> "${cookie.name}=${cookie.value}" }
        } ?: ""
    }

    /**
     * expiresAt is in epoch milliseconds, compared against the wall clock.
     */
    private fun Cookie.isExpired() = expiresAt < System.currentTimeMillis()
}
