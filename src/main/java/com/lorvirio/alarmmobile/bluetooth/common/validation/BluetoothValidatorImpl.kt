/*
 * Checks Bluetooth readiness on Android using the package manager, a state detector and a
 * permission checker, each passed in or defaulted at construction. Both public validate methods
 * run one private check chain, which stops at the first unmet requirement and logs it as a
 * warning. The adapter is read once when the object is built and reused for every enabled-state
 * check. The BLE central and advertising checks query each permission through the context, not
 * through the injected checker.
 */
package com.lorvirio.alarmmobile.bluetooth.common.validation

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import com.lorvirio.alarmmobile.bluetooth.common.permission.AndroidBtPermissionChecker
import com.lorvirio.alarmmobile.bluetooth.common.permission.AndroidBtPermissionCheckerImpl
import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions
import com.lorvirio.alarmmobile.bluetooth.common.permission.hasBluetoothPermissionsGranted

class BluetoothValidatorImpl @JvmOverloads constructor(
    private val context: Context,
    private val btStateDetector: BtStateDetector = AndroidBtStateDetector(),
    private val btPermissionChecker: AndroidBtPermissionChecker = AndroidBtPermissionCheckerImpl(context),
    private val isLowEnergy: Boolean = true,
) : BluetoothValidator {
    /**
     * Fetched once at construction and may be null. It is handed to the state detector on each
     * isBluetoothEnabled call.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    override fun validateBluetoothRequirements(permissions: List<BluetoothPermissions>): BluetoothRequirement {
        return validateBluetoothRequirements(permissions, ignoreBluetoothEnabledState = false)
    }

    override fun validateBluetoothPermissionGranted(permissions: List<BluetoothPermissions>): BluetoothRequirement {
        return validateBluetoothRequirements(permissions, ignoreBluetoothEnabledState = true)
    }

    private fun validateBluetoothRequirements(
        permissions: List<BluetoothPermissions>,
        ignoreBluetoothEnabledState: Boolean = false,
    ): BluetoothRequirement {
        // Checks run in a fixed order: support, then permissions, then enabled state. So a device
        // lacking both the feature and the permissions yields DeviceNotSupported, never
        // PermissionNotGranted.
        if (!deviceSupportsBluetooth()) {
            AlarmBluetoothLogger.w("Bluetooth Requirement error: DeviceNotSupported")
            return BluetoothRequirementError.DeviceNotSupported
        }
        if (!areBluetoothPermissionsGranted(permissions)) {
            AlarmBluetoothLogger.w("Bluetooth Requirement error: PermissionNotGranted for permissions - $permissions")
            return BluetoothRequirementError.PermissionNotGranted(permissions)
        }

        // Skipped when called through validateBluetoothPermissionGranted, so a disabled adapter
        // still gives RequirementsMet there.
        if (!ignoreBluetoothEnabledState && !isBluetoothEnabled()) {
            AlarmBluetoothLogger.w("Bluetooth Requirement error: BluetoothNotEnabled")
            return BluetoothRequirementError.BluetoothNotEnabled
        }

        return BluetoothRequirement.RequirementsMet
    }

    private fun deviceSupportsBluetooth(): Boolean {
        val packageManager = context.packageManager
        return if (isLowEnergy) {
            packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        } else {
            packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
        }
    }

    /**
     * True only for BT_AVAILABLE. Both BT_NOT_SUPPORTED and BT_NOT_ENABLED count as not enabled.
     */
    override fun isBluetoothEnabled(): Boolean {
        return btStateDetector.detect(bluetoothAdapter) == BluetoothState.BT_AVAILABLE
    }

    override fun areBleCentralPermissionsGranted() =
        BluetoothPermissions.bleCentralPermissions
            .all { permission ->
                permission.hasBluetoothPermissionsGranted(context)
            }

    override fun areBleAdvertisingPermissionsGranted() =
        BluetoothPermissions.bleAdvertisingPermissions
            .all { permission ->
                permission.hasBluetoothPermissionsGranted(context)
            }

    /**
     * With a null activity every permission gives false, so the result is false.
     */
    override fun shouldShowBleCentralPermissionRationale(activity: Activity?) =
        BluetoothPermissions.bleCentralPermissionNames
            .any { permission ->
                activity?.shouldShowRequestPermissionRationale(permission) == true
            }

    /**
     * Returns false once all central permissions are granted. It also returns false while any
     * permission still needs a rationale, leaving that case to the caller.
     */
    override fun shouldShowBleCentralPermissionDialog(activity: Activity?) =
        !areBleCentralPermissionsGranted() && !shouldShowBleCentralPermissionRationale(activity)

    /**
     * Unlike the BLE central and advertising checks, this goes through the injected checker with
     * the caller's own list.
     */
    private fun areBluetoothPermissionsGranted(permissions: List<BluetoothPermissions>): Boolean {
        return btPermissionChecker.hasMultiplePermission(permissions);
    }
}
