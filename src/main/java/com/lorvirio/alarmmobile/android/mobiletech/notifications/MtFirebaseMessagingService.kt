/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into a posted system
 * notification. Token handling has two entry points: setupFirebaseInstance fetches the current
 * token asynchronously, and onNewToken receives refreshed ones. Both funnel into
 * onGettingNewToken, which writes fcmToken under fcmTokenLock, so code reading the token should
 * hold the same lock. For each message, NotificationContent extracts the display fields, and
 * NotificationUtils builds the notification and, on Oreo and above, the channel. A group summary
 * is posted when other notifications are already showing, and then the message's own notification
 * is posted.
 */
package com.lorvirio.alarmmobile.android.mobiletech.notifications

import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import com.lorvirio.alarmmobile.android.mobiletech.MobileTechLogger
import com.lorvirio.alarmmobile.android.mobiletech.VersionUtils
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Date

class MtFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        @JvmStatic
        var fcmToken = ""
            private set
        @JvmStatic
        val fcmTokenLock = Object()

        /**
         * Seconds since the epoch, truncated to Int, so two messages in the same second get the
         * same id; the later notify then replaces the earlier notification.
         */
        private fun getUniqueId(): Int = (System.currentTimeMillis() / 1000).toInt()

        @JvmStatic
        fun setupFirebaseInstance() {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful || task.result == null) {
                    MobileTechLogger.w("Fetching FCM registration token failed: ${task.exception}")
                    return@addOnCompleteListener
                }
                onGettingNewToken(task.result!!)
            }
        }

        private fun onGettingNewToken(token: String) {
            // Writes happen from the Firebase completion listener and from the messaging service,
            // so the shared lock orders them against readers.
            synchronized(fcmTokenLock) {
                fcmToken = token
                MobileTechLogger.d("New FCM token obtained: $fcmToken")
            }
        }
    }

    override fun onNewToken(token: String) {
        onGettingNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        MobileTechLogger.v("Message received")

        // Payloads without data entries are logged and dropped, and no notification is shown.
        if (remoteMessage.data.isEmpty()) {
            MobileTechLogger.e("FCM message did not display due to missing fields: \n" + getLogMessage(remoteMessage))
            return
        }

        val notificationContent = NotificationContent(remoteMessage, applicationContext)
        val notificationBuilder = NotificationUtils.getNotificationBuilder(notificationContent, applicationContext)

        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (VersionUtils.isVersionAtLeastOreo()) {
            NotificationUtils.createNotificationChannel(applicationContext, notificationManager, notificationContent)
        }

        // Active notifications are checked before this message is posted, so the first message of
        // a session gets no summary. Because the summary uses groupPrefix as tag and a fixed id,
        // each prefix keeps one summary, replaced on every later message.
        if (notificationManager.activeNotifications.isNotEmpty()) {
            val summaryBuilder = NotificationUtils.getSummaryNotificationBuilder(notificationContent, applicationContext, Date())
            notificationManager.notify(
                notificationContent.groupPrefix,
                NotificationUtils.SUMMARY_NOTIFICATION_ID,
                summaryBuilder.build()
            )
        }

        notificationManager.notify(notificationContent.uniqueId, notificationBuilder.build())
    }

    private fun getLogMessage(message: RemoteMessage): String {
        if (message.data.isEmpty()) {
            return "No data sent with the message"
        }
        val builder = StringBuilder()
        for (key in message.data.keys) {
            // Each entry is appended as "key value (type)" with no separator between entries.
            val data = message.data[key] as Any
            val dataType = data.javaClass.name
            builder.append("$key $data ($dataType)")
        }
        return builder.toString()
    }

    class NotificationContent {
        val body: String
        /**
         * uniqueId and time are captured when the object is built, not when the notification is
         * posted.
         */
        val uniqueId: Int = getUniqueId()
        val time: Long = Date().time
        val soundUri: Uri
        val groupPrefix: String
        val page: String
        val context: Context

        /**
         * Missing keys fall back to empty strings, or to DEFAULT_SOUND for the sound.
         */
        constructor(remoteMessage: RemoteMessage, context: Context) : this(
            body = remoteMessage.data["Body"] ?: "",
            sound = remoteMessage.data["Sound"] ?: NotificationUtils.DEFAULT_SOUND,
            groupPrefix = remoteMessage.data["GroupPrefix"] ?: "",
            page = remoteMessage.data["Page"] ?: "",
            context
        )

        constructor(
            body: String,
            sound: String,
            groupPrefix: String,
            page: String,
            context: Context
        ) {
            this.body = body
            this.soundUri = if (sound == NotificationUtils.DEFAULT_SOUND ||
                context.resources.getIdentifier(sound, "raw", context.packageName) == 0
            ) {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            } else {
                Uri.parse("android.resource://" + context.packageName + "/raw/" + sound)
            }
            this.groupPrefix = groupPrefix
            this.page = page
            this.context = context
        }
    }
}
