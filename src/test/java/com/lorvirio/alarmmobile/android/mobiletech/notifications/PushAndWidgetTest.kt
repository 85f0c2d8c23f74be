/*
 * Drives the Firebase messaging service and the home-screen widget under Robolectric and checks
 * what a user would see. Each test feeds a data map straight into onMessageReceived through push,
 * then reads the posted notifications back from the shadow NotificationManager. Tap intents are
 * followed into a MainScreen to check the URL its WebView loaded. The widget tests compose the
 * Glance widget into RemoteViews, inflate them under a FrameLayout and search that view tree with
 * the recursive all helper. JUnit builds a new instance for each test method, so the service and
 * the shadow fields are fresh for every test.
 */
package com.lorvirio.alarmmobile.android.mobiletech.notifications

import android.app.Application
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import com.google.firebase.messaging.RemoteMessage
import com.lorvirio.alarmmobile.android.mobiletech.Bridge
import com.lorvirio.alarmmobile.android.mobiletech.MainActivity
import com.lorvirio.alarmmobile.android.mobiletech.MainScreen
import com.lorvirio.alarmmobile.android.mobiletech.MobileTechSettings
import com.lorvirio.alarmmobile.android.mobiletech.widget.AskGopherWidget
import com.lorvirio.alarmmobile.android.tools.mobiletech.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushAndWidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Built through Robolectric so that onCreate runs first, as the system would run it before
     * delivering any message.
     */
    private val service = Robolectric.buildService(MtFirebaseMessagingService::class.java).create().get()

    /**
     * Each pair becomes one key and value of the message's data.
     */
    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(mapOf(*data)))

    @Test
    fun messageIsShownAndItsTapOpensThePage() {
        // Body becomes the notification text and GroupPrefix its group. Page is the path appended
        // to the deep-link base when the notification is tapped; the asserts below check each of
        // these.
        push("Body" to "Front door opened", "Page" to "/Dashboard/Alerts", "GroupPrefix" to "alarm", "Sound" to "default")
        val notification = notifications.allNotifications.single()
        assertEquals("Front door opened", notification.extras.getCharSequence("android.text").toString())
        // The notification must be posted on the app's own channel, which is looked up by the
        // channel id the notification carries.
        assertEquals(app.getString(R.string.notification_channel_name), app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId).name)
        assertEquals("alarm", notification.group)

        // Unwraps the content PendingIntent to the Intent it would launch, then hands that Intent
        // to a real MainScreen to see where the WebView goes.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        MainScreen(tap).use { screen ->
            assertEquals(MobileTechSettings.getMobileTechUrlDeepLink() + "/Dashboard/Alerts", shadowOf(screen.fragment.webView).lastLoadedUrl)
        }
    }

    @Test
    fun laterMessagesOfAGroupGetASummary() {
        push("Body" to "one", "GroupPrefix" to "alarm")
        assertEquals(1, notifications.allNotifications.size)
        Thread.sleep(1000)
        push("Body" to "two", "GroupPrefix" to "alarm")
        // After the second message there are three notifications: both messages plus one summary,
        // picked out by masking the flags with FLAG_GROUP_SUMMARY.
        val summary = notifications.allNotifications.single { it.flags and android.app.Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals("alarm", summary.group)
        assertEquals(3, notifications.allNotifications.size)
    }

    @Test
    fun messageWithoutDataShowsNothing() {
        // An empty data map posts no notification at all.
        push()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun newTokenReachesThePage() {
        // The token given to onNewToken must outlive the service call: a MainScreen built
        // afterwards hands it to the page when the page posts notifications_getDeviceToken.
        service.onNewToken("token-from-onNewToken")
        MainScreen().use { screen ->
            val page = Bridge(screen)
            page.post("notifications_getDeviceToken")
            assertTrue(page.answer().toString().contains("token-from-onNewToken"))
        }
    }

    /**
     * Walks the tree depth-first, visiting a parent before its children, and collects every view
     * that is an instance of type. A matching ViewGroup is kept and also searched.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> =
        (0 until childCount).map { getChildAt(it) }.flatMap { child ->
            (if (type.isInstance(child)) listOf(type.cast(child)!!) else emptyList()) + ((child as? ViewGroup)?.all(type) ?: emptyList())
        }

    @OptIn(ExperimentalGlanceApi::class)
    private fun renderWidget(): ViewGroup {
        // compose suspends, so it runs inside runBlocking. The RemoteViews it returns are inflated
        // with root as parent, then attached so the tree can be searched.
        val views = runBlocking { AskGopherWidget().compose(app) }
        val root = FrameLayout(app)
        root.addView(views.apply(app, root))
        return root
    }

    @Test
    fun widgetShowsTheGopherTextAndSearchBox() {
        val widget = renderWidget()
        // Empty texts are dropped before comparing, so exactly one non-empty text, the ask-gopher
        // string, must remain.
        assertEquals(listOf(app.getString(R.string.widget_ask_gopher)), widget.all(TextView::class.java).map { it.text.toString() }.filter { it.isNotEmpty() })
        // The gopher, the search icon and the two backgrounds Glance draws as images.
        assertTrue(widget.all(ImageView::class.java).count { it.drawable != null } >= 4)
    }

    @Test
    fun widgetTapOpensTheHelpDeepLink() {
        val widget = renderWidget()
        // The first view with a click listener is the widget's tap target. Idling the main looper
        // lets the click's intent be dispatched before the started activity is read.
        val clickable = widget.all(View::class.java).first { it.hasOnClickListeners() }
        clickable.performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("IS_WIDGET_INTENT_EXTRA", false))
        assertEquals("/spark/help?src=gopher_widget_android", started.dataString)
    }
}
