package com.lorvirio.alarmmobile.examples

import android.app.Application
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as Android does (the manifest's application, then its launcher activity) and prints what the screen
 * shows. Run it with the README's command; it is an example, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppExample {
    @Test
    fun startTheApp() {
        val app: Application = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launcher activity: ${launch.component!!.className}")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch)
            .setup().get()
        ShadowLooper.idleMainLooper()
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        println("Activity finishing: ${activity.isFinishing}")
        val webView = activity.findViewById<android.webkit.WebView>(
            app.resources.getIdentifier("main_webview", "id", app.packageName)
        )
        println("Web page: ${webView?.let { shadowOf(it).lastLoadedUrl } ?: "(none: the screen was not opened)"}")
    }
}
