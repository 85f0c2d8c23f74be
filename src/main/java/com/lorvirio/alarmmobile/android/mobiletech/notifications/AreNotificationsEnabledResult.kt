/*
 * Immutable result carrying a single flag for whether notifications are enabled.
 */
package com.lorvirio.alarmmobile.android.mobiletech.notifications

data class AreNotificationsEnabledResult(
    val enabled: Boolean)
