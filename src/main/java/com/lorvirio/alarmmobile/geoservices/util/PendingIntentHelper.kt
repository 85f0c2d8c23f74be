/*
 * Builds a broadcast PendingIntent for a receiver class, adding FLAG_MUTABLE only when
 * isVersionAtLeast12 returns true.
 */
package com.lorvirio.alarmmobile.geoservices.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.lorvirio.alarmmobile.core.util.BaseVersionUtils

fun getBroadcastPendingIntent(context: Context, receiverClass: Class<*>): PendingIntent {
    // Request code 0 and the same intent mean repeated calls match one PendingIntent, which
    // FLAG_UPDATE_CURRENT keeps and refreshes.
    return PendingIntent.getBroadcast(
            context, 0, Intent(context, receiverClass), if (BaseVersionUtils.isVersionAtLeast12()) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    } else PendingIntent.FLAG_UPDATE_CURRENT
    )
}
