/*
 * Immutable result wrapping a single device token string, compared by value.
 */
package com.lorvirio.alarmmobile.android.mobiletech.notifications

data class GetDeviceTokenResult(
    val device_token: String)
