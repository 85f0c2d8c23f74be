package com.lorvirio.alarmmobile.android.mobiletech

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeJavascriptInterface
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the web page's part of the bridge: the WebView runs no script here, so the page's call is made on the
 * registered interface and the JavaScript sent back is read from the WebView.
 */
class Bridge(private val screen: MainScreen) {
    private val webView get() = shadowOf(screen.fragment.webView)
    private val bridge get() = webView.getJavascriptInterface(WebViewFragment.JAVASCRIPT_INTERFACE_NAME) as NativeBridgeJavascriptInterface

    fun post(action: String, data: Any? = null, promiseId: String = "p1") =
        postJson(JSONObject().put("action", action).put("data", data?.toString()).put("returnPromiseId", promiseId).toString())

    fun postJson(json: String?) {
        bridge.postMessage(json)
        ShadowLooper.idleMainLooper()
    }

    /** The last answer the page received, or null. */
    fun answer(): JSONObject? {
        ShadowLooper.idleMainLooper()
        val code = webView.lastEvaluatedJavascript ?: return null
        return JSONObject(code.removePrefix("mtNativeBridge.resolvePromise(").removeSuffix(")"))
    }
}
