package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

/**
 * MatchDeviceCriteria returns one of these per scan result. Only SuccessfulMatch carries data; the
 * other two are singletons.
 */
sealed class MatchDeviceResult {
    /**
     * Keep continuing the scan until the scanning times out
     */
    object ContinueScanning : MatchDeviceResult()

    /**
     * Immediately matched the device and we can stop the scan.
     * Dictate whether we should auto connect GATT.
     */
    class SuccessfulMatch(val shouldAutoConnectToGatt: Boolean) : MatchDeviceResult()

    /**
     * Keep aggregating all successful matches across scans until the scan times out
     */
    object SuccessfulAccumulatedMatch : MatchDeviceResult()
}
