/*
 * Immutable result pairing a success flag with a device token string.
 */
package com.lorvirio.alarmmobile.android.mobiletech.notifications

data class EnableNotificationsResult(
    val success: Boolean,
    val device_token: String)
