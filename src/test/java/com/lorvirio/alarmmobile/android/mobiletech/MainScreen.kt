package com.lorvirio.alarmmobile.android.mobiletech

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the launcher activity behind its signature gate: the gate is passed in the test alone, as a release-signed
 * build would pass it.
 */
class MainScreen(intent: Intent? = null) : AutoCloseable {
    private val gate: MockedStatic<SigningUtils> = Mockito.mockStatic(SigningUtils::class.java) { invocation ->
        if (invocation.method.name == "isSignatureValid") true else invocation.callRealMethod()
    }
    val controller: ActivityController<MainActivity> = try {
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
            .setup()
    } catch (e: Throwable) {
        gate.close()
        throw e
    }
    val activity: MainActivity get() = controller.get()

    init {
        ShadowLooper.idleMainLooper()
    }

    val fragment: WebViewFragment get() = activity.activeContentFragment as WebViewFragment

    override fun close() {
        gate.close()
    }
}

/** The WebView's request for a page the user navigates to. */
fun pageRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
