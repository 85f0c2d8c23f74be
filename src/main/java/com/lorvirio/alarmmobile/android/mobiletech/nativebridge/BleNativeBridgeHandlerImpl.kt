/*
 * Connects Bluetooth and camera-install requests from the native bridge to Android Bluetooth
 * state, the permission system and the camera installation handler. The permission, status and
 * enable calls share one stored completion. Each call stores the caller's callback on the UI
 * thread and then either answers at once or opens a system dialog or settings screen. In the
 * dialog or settings case, the answer comes later when one of the public validate methods runs and
 * reads the current state. Camera calls hand their callback straight to the installation handler
 * and never touch the stored slot.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.lorvirio.alarmmobile.android.mobiletech.MainActivity
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleCameraInstallSubAction
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.WifiConnectionData
import com.lorvirio.alarmmobile.android.mobiletech.bluetooth.data.BluetoothStatusData
import com.lorvirio.alarmmobile.android.mobiletech.bluetooth.data.EnableBluetoothData
import com.lorvirio.alarmmobile.android.mobiletech.bluetooth.data.OpenBtPermissionSettingsData
import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidatorImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.CameraScanResult
import java.lang.ref.WeakReference

class BleNativeBridgeHandlerImpl(activity: MainActivity, context: Context) : BleNativeBridgeHandler {

    /**
     * One pending answer slot shared by the permission, status and enable flows. A newer request
     * overwrites an unanswered one, so the older caller is never called back.
     * invokeNativeBridgeCompletion clears it, so each stored callback is answered at most once.
     */
    private var completion: ((NativeBridgeFeatureResponse) -> Unit)? = null
    /**
     * Held weakly so the handler does not keep the activity alive. Once the activity is gone or
     * cleanUp clears the reference, every activity-gated call silently does nothing and its
     * completion is never invoked.
     */
    private val activityRef = WeakReference(activity)

    companion object {
        // Request codes passed to requestPermissions and startActivityForResult, so a permission
        // or activity result can be matched to the request that caused it.
        const val RC_BLUETOOTH_PERMS = 35
        const val RC_OPEN_BLUETOOTH_PERM_SETTINGS = 2932
        const val RC_ENABLE_BLUETOOTH = 2931
    }

    /**
     * Created on first use; the installation handler below reuses this same validator instance.
     */
    private val bluetoothValidator by lazy { BluetoothValidatorImpl(context) }
    /**
     * Lazy, but cleanUp reads it, so it is created there if no camera call has used it before.
     */
    private val installationHandler by lazy {
        BleCameraInstallationHandler(
            context = context,
            bluetoothValidator = bluetoothValidator
        )
    }

    /**
     * Bluetooth - Request bluetooth permissions.
     */
    override fun executeRequestBluetoothPerms(completion: (NativeBridgeFeatureResponse) -> Unit) {
        // The completion is stored inside the UI-thread block, so writes to the shared slot and
        // the answer that follows happen on the UI thread.
        activityRef.get()?.runOnUiThread {
            this.completion = completion

            // Check/request bluetooth permissions.
            requestBluetoothPermissions()
        }
    }

    /**
     * Bluetooth - Get bluetooth status.
     */
    override fun executeGetBluetoothStatus(completion: (NativeBridgeFeatureResponse) -> Unit) {
        activityRef.get()?.runOnUiThread {
            this.completion = completion

            // Return bluetooth status.
            validateBluetoothStatus()
        }
    }

    /**
     * Check for required permissions and request if necessary.
     */
    private fun requestBluetoothPermissions() {
        // The permission flow has three exits: already granted answers with full status, no
        // rationale needed shows the system dialog and leaves the completion pending, and
        // rationale needed answers at once with a denied state.
        if (areBleCentralPermissionsGranted()) {
            // Permissions granted, return bluetooth status.
            validateBluetoothStatus()
            return
        }

        // After the system dialog is shown nothing is answered here; the stored completion waits
        // until a validate method is called.
        if (!shouldShowBleCentralPermissionRationale()) {
            // First permission request, send it.
            activityRef.get()?.let {
                ActivityCompat.requestPermissions(
                    it,
                    BluetoothPermissions.bleCentralPermissionNames,
                    RC_BLUETOOTH_PERMS
                )
            }
        } else {
            // Second permission request, return response with rationale true.
            invokeNativeBridgeCompletion(
                BluetoothStatusData(
                    isBluetoothPermissionGranted = false,
                    isBluetoothEnabled = isBluetoothEnabled(),
                    hasPreviouslyDeniedPermission = true
                )
            )
        }
    }

    /**
     * Validate and return bluetooth required conditions.
     */
    override fun validateBluetoothStatus() {
        // The arguments are positional, in order: permissions granted, adapter enabled, rationale
        // flag. For example, granted with the adapter off yields (true, false, false-or-true as
        // the validator reports).
        val shouldShowRationale = shouldShowBleCentralPermissionRationale()
        invokeNativeBridgeCompletion(BluetoothStatusData(areBleCentralPermissionsGranted(), isBluetoothEnabled(), shouldShowRationale))
    }

    /**
     * Validate and return bluetooth enabled status after enabling bluetooth through settings.
     */
    override fun validateBluetoothEnabled() {
        // Answers only the enabled flag, for use once the enable-Bluetooth request has returned.
        invokeNativeBridgeCompletion(EnableBluetoothData(isBluetoothEnabled()))
    }

    /**
     * Validate and return bluetooth permission, after allowing permission through settings.
     */
    override fun validateBluetoothPermsGranted() {
        // Re-reads both permission and adapter state, because the user may have changed either
        // while the settings screen was open.
        invokeNativeBridgeCompletion(OpenBtPermissionSettingsData(areBleCentralPermissionsGranted(), isBluetoothEnabled()))
    }

    /**
     * Bluetooth - Open permission settings.
     */
    override fun executeOpenPermissionSettings(completion: (NativeBridgeFeatureResponse) -> Unit) {
        activityRef.get()?.let { activity ->
            activity.runOnUiThread {
                this.completion = completion

                // Open the app settings screen to grant bluetooth permissions.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // Targets this app's own details page by building a "package:" URI from the
                    // activity's package name.
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                // The completion stays stored; nothing answers it until the settings screen
                // returns and validateBluetoothPermsGranted runs.
                activity.startActivityForResult(intent, RC_OPEN_BLUETOOTH_PERM_SETTINGS)
            }
        }
    }

    /**
     * Bluetooth - Enable bluetooth.
     */
    override fun executeEnableBluetooth(completion: (NativeBridgeFeatureResponse) -> Unit) {
        activityRef.get()?.let { activity ->
            activity.runOnUiThread {
                this.completion = completion

                // When the adapter is already on, no dialog is shown and the caller gets
                // EnableBluetoothData(true) right away.
                if (!isBluetoothEnabled()) {
                    activity.startActivityForResult(
                        Intent().setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        RC_ENABLE_BLUETOOTH
                    )
                } else {
                    validateBluetoothEnabled()
                }
            }
        }
    }

    private fun areBleCentralPermissionsGranted() = bluetoothValidator.areBleCentralPermissionsGranted()

    private fun isBluetoothEnabled() = bluetoothValidator.isBluetoothEnabled()

    /**
     * Passes the activity, which may be null once the weak reference is cleared; how a null
     * activity is handled is left to the validator.
     */
    private fun shouldShowBleCentralPermissionRationale() = bluetoothValidator.shouldShowBleCentralPermissionRationale(activityRef.get())

    /**
     * Scan for Bluetooth cameras - delegates to installation handler.
     */
    override fun executeScanForCameras(completion: (NativeBridgeFeatureResponse) -> Unit) {
        // Camera calls pass their callback directly to the installation handler, so they cannot
        // displace a pending permission or status answer.
        activityRef.get()?.runOnUiThread {
            installationHandler.scanForBluetoothCameras(completion)
        }
    }

    /**
     * BLE - Connect to GATT - delegates to installation handler.
     */
    override fun executeConnectToGatt(completion: (NativeBridgeFeatureResponse) -> Unit, cameraResult: CameraScanResult) {
        activityRef.get()?.runOnUiThread {
            installationHandler.connectToCameraGatt(cameraResult, completion)
        }
    }

    /**
     * BLE - Send Bluetooth password - delegates to installation handler.
     */
    override fun executeOnBluetoothPasswordReceived(completion: (NativeBridgeFeatureResponse) -> Unit, blePassword: String) {
        activityRef.get()?.runOnUiThread {
            installationHandler.onBluetoothPasswordReceived(completion, blePassword)
        }
    }

    /**
     * BLE - Disconnect from GATT - delegates to installation handler.
     */
    override fun executeDisconnectFromGatt() {
        // Disconnect takes no callback, so its outcome is not reported back to the caller.
        activityRef.get()?.runOnUiThread {
            installationHandler.disconnectFromCamera()
        }
    }

    /**
     * Bluetooth - Scan for networks - delegates to installation handler.
     */
    override fun executeScanForNetworks(completion: (NativeBridgeFeatureResponse) -> Unit) {
        activityRef.get()?.runOnUiThread {
            installationHandler.scanNetworksFromCamera(completion)
        }
    }

    /**
     * Bluetooth - Connect camera to network - delegates to installation handler.
     */
    override fun executeConnectToNetwork(completion: (NativeBridgeFeatureResponse) -> Unit, wifiData: WifiConnectionData) {
        activityRef.get()?.runOnUiThread {
            installationHandler.connectCameraToNetwork(completion, wifiData)
        }
    }

    /**
     * Bluetooth - Get supported sub feature actions.
     */
    override fun executeGetSupportedSubActions(completion: (NativeBridgeFeatureResponse) -> Unit) {
        // Unlike the other calls, this runs on the calling thread and needs no activity, so it
        // still answers after cleanUp.
        completion.invoke(NativeBridgeFeatureResponse(BleCameraInstallSubAction.getSupportedSubActions()))
    }

    /**
     * If no completion is stored, for example because it was already answered, the data is
     * dropped.
     */
    private fun invokeNativeBridgeCompletion(data: Any) {
        completion?.invoke(NativeBridgeFeatureResponse(data))
        completion = null
    }

    /**
     * Releases installation handler resources, then drops the activity so later activity-gated
     * calls become no-ops.
     */
    override fun cleanUp() {
        installationHandler.cleanup()
        activityRef.clear()
    }
}
