/*
 * Suspends for the given timeout, then tells the provisioner that its wait for a wifi connection
 * status has run out.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import kotlinx.coroutines.delay

internal class ConnectToWifiStatusTimer(
    private val timeoutDuration: Long,
    private val impl: BleCameraWifiProvisionerImpl
) {
    suspend operator fun invoke() {
        // If the calling coroutine is cancelled during this delay, the timeout callback is
        // skipped.
        delay(timeoutDuration)
        impl.connectToWifiStatusTimeoutReached()
    }
}
