/*
 * Reports whether a BLE scan is currently running.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

interface BleCentralScannerStateHolder {
    val isScanning: Boolean
}
