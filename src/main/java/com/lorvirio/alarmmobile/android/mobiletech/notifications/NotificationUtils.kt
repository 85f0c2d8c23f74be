package com.lorvirio.alarmmobile.android.mobiletech.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.lorvirio.alarmmobile.android.mobiletech.MainActivity
import com.lorvirio.alarmmobile.android.tools.mobiletech.R
import java.util.Date

object NotificationUtils {

    const val IS_NOTIFICATION_INTENT_EXTRA: String = "IS_NOTIFICATION_INTENT_EXTRA"

    private const val DEFAULT_NOTIFICATION_CHANNEL = "DEFAULT_CHANNEL"
    /**
     * Must match the literal summary id used in MtFirebaseMessagingService.
     */
    const val SUMMARY_NOTIFICATION_ID: Int = 3728
    const val DEFAULT_SOUND = "default"

    /** Get the default notification channel to use for Android Oreo and above */
    private fun getNotificationChannel(context: Context): NotificationChannel {
        // IMPORTANCE_HIGH lets the notification appear as heads-up. After the first creation the
        // system keeps a channel's sound and importance.
        val notificationChannel = NotificationChannel(
            DEFAULT_NOTIFICATION_CHANNEL,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationChannel.enableVibration(true)
        return notificationChannel
    }

    fun getNotificationBuilder(
        notificationContent: MtFirebaseMessagingService.NotificationContent,
        context: Context
    ): NotificationCompat.Builder {


        val navigationIntent = Intent(context, MainActivity::class.java)
        navigationIntent.putExtra(IS_NOTIFICATION_INTENT_EXTRA, true)
        // The page becomes the intent data. An empty page gives an empty Uri.
        navigationIntent.data = Uri.parse(notificationContent.page)

        // The request code is the per-second id, and FLAG_CANCEL_CURRENT cancels an earlier
        // matching PendingIntent with that code. FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and above.
        val navigationIntentPending = PendingIntent.getActivity(
            context,
            notificationContent.uniqueId,
            navigationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )


        return NotificationCompat
            .Builder(context, DEFAULT_NOTIFICATION_CHANNEL)
            .setContentText(notificationContent.body)
            .setWhen(notificationContent.time)
            .setSmallIcon(R.drawable.icn_mobile_tech)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(notificationContent.body)
            )
            .setGroup(notificationContent.groupPrefix)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setSound(notificationContent.soundUri)
            .setAutoCancel(true)
            .setContentIntent(navigationIntentPending)
    }

    /**
     * Used to create a summary notification for "notification grouping" on the device.
     *
     * @param notificationContent The content for the notification
     * @param context The context
     *
     * @returns The summary notification builder
     */
    fun getSummaryNotificationBuilder(
        notificationContent: MtFirebaseMessagingService.NotificationContent,
        context: Context,
        date: Date
    ): NotificationCompat.Builder {
        // The summary has no content intent; tapping it only dismisses it.
        return NotificationCompat
            .Builder(context, DEFAULT_NOTIFICATION_CHANNEL)
            .setContentText(notificationContent.body)
            .setWhen(date.time)
            .setSmallIcon(R.drawable.icn_mobile_tech)
            .setGroup(notificationContent.groupPrefix)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
    }

    /** Get the audio attributes for the notification */
    private fun getAudioAttributes(): AudioAttributes {
        return AudioAttributes
            .Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
    }

    /**
     * Create a notification channel to be used with the push notification.
     * This is only supported on Android Oreo and above.
     *
     * @param context The context to use
     * @param notificationManager The manager for the notification channel
     * @param notificationContent The information for the notification
     */
    fun createNotificationChannel(
        context: Context,
        notificationManager: NotificationManager,
        notificationContent: MtFirebaseMessagingService.NotificationContent
    ) {
        getNotificationChannel(context).apply {
            setSound(notificationContent.soundUri, getAudioAttributes())
            enableVibration(true)
            description = ""
            // Full content is shown on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // If the channel already exists, only its name and description change, so the sound
            // from the first message stays.
            notificationManager.createNotificationChannel(this)
        }
    }
}
