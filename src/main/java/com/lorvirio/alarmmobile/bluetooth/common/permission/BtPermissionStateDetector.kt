package com.lorvirio.alarmmobile.bluetooth.common.permission

/**
 * BtPermissionStateDetector
 *
 * Detects specific case of permission state.
 */
interface BtPermissionStateDetector {
    /**
     * Reduces one permission group to a granted or denied state.
     */
    fun detect(permissions: BluetoothPermissions): BluetoothPermissionState
}
