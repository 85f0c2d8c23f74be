/*
 * Immutable value holding a network's SSID, password, encryption type and encryption flag.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.utils.video

data class WifiNetworkItem(
    val ssid: String,
    val password: String,
    val encryptionType: String,
    val isPasswordEncrypted: Boolean
)
