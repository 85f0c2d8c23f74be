package com.lorvirio.alarmmobile.android.mobiletech

import android.content.Context
import android.net.Uri
import com.lorvirio.alarmmobile.android.tools.mobiletech.R

/**
 * What the tabs need to know about the pages they show.
 */
object WebViewUtils {
    /** Wraps a PDF address so the WebView can show it; appendTab strips it again. */
    const val PDF_VIEWER_URL_PREFIX = "https://docs.google.com/gview?embedded=true&url="

    const val KNOWLEDGE_BASE_DOMAIN = "answers.admin.example"

    /** A PDF address, bare or wrapped in the viewer prefix. */
    @JvmStatic
    fun isPDFFile(url: String): Boolean =
        Uri.parse(url.removePrefix(PDF_VIEWER_URL_PREFIX)).path?.endsWith(".pdf", ignoreCase = true) == true

    @JvmStatic
    fun isKnowledgeBaseUrl(url: String): Boolean = Uri.parse(url).host?.let { matchesKnowledgeBaseDomain(it) } == true

    @JvmStatic
    fun matchesKnowledgeBaseDomain(text: String): Boolean =
        text.equals(KNOWLEDGE_BASE_DOMAIN, ignoreCase = true) || text.endsWith(".$KNOWLEDGE_BASE_DOMAIN", ignoreCase = true)

    /** The home tab is the app; a PDF is named by its file, any other page by its host. */
    @JvmStatic
    fun getPageName(url: String, position: Int, context: Context): CharSequence {
        if (position == MainActivity.MOBILE_TECH_TAB_INDEX) return context.getString(R.string.app_name)
        val uri = Uri.parse(url.removePrefix(PDF_VIEWER_URL_PREFIX))
        return (if (isPDFFile(url)) uri.lastPathSegment else uri.host) ?: url
    }
}
