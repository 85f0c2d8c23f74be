package com.lorvirio.alarmmobile.android.mobiletech.ble

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.lorvirio.alarmmobile.android.mobiletech.MainActivity
import com.lorvirio.alarmmobile.android.mobiletech.MobileTechLogger
import com.lorvirio.alarmmobile.android.mobiletech.PermissionListener
import com.lorvirio.alarmmobile.android.mobiletech.VersionUtils
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoBleScanOptions
import com.lorvirio.alarmmobile.android.tools.mobiletech.R
import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions
import java.lang.ref.WeakReference

/**
 * Manager to hold BLE scans and relevant scan callback. It has the responsibility of restarting
 * scans when the Activity is paused and resumed.
 */
class BleManager(activity: MainActivity, private val bluetoothAdapter: BluetoothAdapter) : PermissionListener {

    /**
     * Set only by pauseActiveScans. It lets restartScans run even when the enabled and permission
     * check would fail.
     */
    private var shouldRestartScans = false

    /**
     * A weak reference, so this manager does not keep the activity alive. Once the activity is
     * collected, every path that needs it does nothing.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Scans waiting to start. startScan moves each entry into scanCallbacks, and pauseActiveScans
     * moves them back.
     */
    private val queuedScanCallbacks = HashMap<FlexIoBleScanOptions, ScanCallback>()
    /**
     * Scans handed to the scanner. Keys match by FlexIoBleScanOptions equality, so there is at
     * most one callback per options.
     */
    private val scanCallbacks = HashMap<FlexIoBleScanOptions, ScanCallback>()
    private val listeners = HashSet<BleListener>()

    /**
     * Read fresh on every access. When it is null, start and stop calls are skipped, but the maps
     * are still updated.
     */
    private val bleScanner: BluetoothLeScanner? get() = bluetoothAdapter.bluetoothLeScanner

    /**
     * Attempt to start a scan with the given scan options and scan callback. This will attempt to
     * start the scan if we have the proper permissions and bluetooth enabled on the device. The
     * scan will continue to be served in the background until the Activity pauses or stopScan is called.
     *
     * @param options custom scan options to start a scan with
     * @param scanCallback callback to handle the scan results
     * @param bleListener listener responsible for telling the caller whether or not the scan started properly
     */
    fun attemptToStartScan(options: FlexIoBleScanOptions, scanCallback: ScanCallback, bleListener: BleListener) {
        MobileTechLogger.d("attemptToStartScan called from BleManager")
        // The listener stays registered until the next updateListeners, which notifies all
        // listeners and then clears them.
        listeners.add(bleListener)
        // If equal options are already queued, the first callback is kept and this one is never
        // used.
        if (queuedScanCallbacks[options] == null) {
            queuedScanCallbacks[options] = scanCallback
        }
        verifyRequirementsForBluetooth()
    }

    /**
     * Verify that we have all of the requirements to use Bluetooth LE. If the device doesn't support
     * Bluetooth LE, this will notify the listeners and return. Otherwise, if Bluetooth is enabled,
     * the Bluetooth permissions are checked so queued scans can start.
     *
     * If Bluetooth is not enabled, enableBluetooth will be called
     * and checkBluetoothPermissions wil be called afterward when Bluetooth is enabled by the user.
     */
    private fun verifyRequirementsForBluetooth() {
        activityRef.get()?.run {
            when {
                !deviceSupportsBluetooth(this) -> {
                    showCompatSnackBar(R.string.ble_not_supported, 1)
                    updateListeners(false)
                }
                // Neither branch notifies listeners here. The outcome arrives later through
                // onActivityResult or onPermissionResult.
                !isBluetoothEnabled(this) -> enableBlueTooth(this)
                else -> checkBluetoothPermissions(this)
            }
        }
    }

    /**
     * Prompt users to enable bluetooth via the OS's BluetoothAdapter intent. On Android 12 and above the
     * connect permission is requested first if it isn't granted. Once bluetooth is enabled,
     * onActivityResult will call checkBluetoothPermissions().
     */
    private fun enableBlueTooth(activity: MainActivity) {
        // If we are on android 12 or above and the bluetooth connect permission isn't granted
        // prompt the user for the connect permission. Otherwise prompt the user for bluetooth to be turned on
        return if (VersionUtils.isVersionAtLeast12() && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            activity.run {

                // Registers before requesting, so the result reaches onPermissionResult.
                // processGrantResults removes the listener again.
                addPermissionListener(this@BleManager)
                requestAndroidPermissions(PERMISSIONS_BLE_12PLUS, permissions)
            }
        } else {
            // The result comes back only if MainActivity forwards it to onActivityResult with
            // REQUEST_ENABLE_BT.
            activity.startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQUEST_ENABLE_BT
            )
        }
    }

    /**
     * Request the BLE permissions on a given device, using the request code that matches the
     * device's OS version.
     */
    private fun checkBluetoothPermissions(activity: MainActivity) {
        activity.addPermissionListener(this)

        // Both branches request the same permission names. Only the request code differs, and it
        // selects the branch in processGrantResults.
        if (VersionUtils.isVersionAtLeast12()) {
            activity.requestAndroidPermissions(PERMISSIONS_BLE_12PLUS, permissions)
        } else {
            activity.requestAndroidPermissions(PERMISSIONS_BLE_BELOW_12, permissions)
        }
    }

    /**
     * Notify the bleManager that an activity result has come in. It is used to notify this manager
     * if the user has enabled bluetooth using the OS's Bluetooth Intent. If this was a success,
     * the bluetooth permissions are checked and scans will start.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        activityRef.get()?.run {
            // Results with any other request code are ignored.
            if (requestCode == REQUEST_ENABLE_BT) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        MobileTechLogger.d("Bluetooth enabled")
                        checkBluetoothPermissions(this)
                    }
                    else -> {
                        MobileTechLogger.d("Bluetooth not enabled by user")
                        showCompatSnackBar(R.string.bluetooth_must_be_turned_on, 1)
                        updateListeners(false)
                    }
                }
            }
        }
    }

    override fun onPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_BLE_BELOW_12 -> processGrantResults(
                grantResults,
                requestCode,
                R.string.ble_permissions_required
            )
            PERMISSIONS_BLE_12PLUS -> processGrantResults(
                grantResults,
                requestCode,
                R.string.ble_nearby_permissions_required
            )
        }
    }

    /**
     * Set the proper action depending on the user's action when prompted for location/Bluetooth
     * permissions. If the permission was denied a dialog will appear instructing them to the
     * OS's Settings Activity
     * @param grantResults references to what the user granted and what they did not
     * @param requestCode the code for the permission that was requested
     * @param id the id for the message that states the proper permission is required for FlexIO
     */
    private fun processGrantResults(grantResults: IntArray, requestCode: Int, id: Int) {
        activityRef.get()?.run {
            // Unregisters before acting. enableBlueTooth may register again.
            removePermissionListener(this@BleManager)

            // A single denial fails the whole request. An empty grantResults contains no denial,
            // so it is treated as granted.
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                // Listeners are notified only if the user presses Close. Going to Settings leaves
                // them pending until a later attempt or restartScans.
                buildPermissionsSettingsDialog(this, id)
            } else {
                when (requestCode) {
                    PERMISSIONS_BLE_BELOW_12 -> {
                        // The returned Boolean decides whether scanning starts. The lambda, when
                        // invoked, reports failure to the listeners.
                        locationPermissionManager.checkLocationSettings("network")
                        {
                            updateListeners(false)
                        }
                            .run {
                                // if the location settings check passed we can
                                // start up the scan
                                if (this) {
                                    startScan()
                                }
                            }
                    }
                    PERMISSIONS_BLE_12PLUS -> {
                        // On Android 12+ the connect permission can be granted while Bluetooth is
                        // still off, so the enable prompt follows.
                        if (isBluetoothEnabled(this)) {
                            startScan()
                        } else {
                            enableBlueTooth(this)
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets up all the buttons and whatnot for the dialog to prompt the user for permission.
     * Here is where they can go to the OS's Settings Activity in relation to this app to grant
     * permission.
     * */
    private fun buildPermissionsSettingsDialog(activity: MainActivity, id: Int) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(id))
            .setCancelable(false)
            .setPositiveButton(activity.getString(R.string.permission_go_to_settings)) { _, _ ->
                activity.startActivity(getOpenSettingsIntent(activity))
            }.setNegativeButton(
                R.string.close
            ) { _, _ ->
                updateListeners(false)
            }

        builder.create().show()
    }

    /**
     * Get an app specific intent to take the user to the appropriate Settings Activity within the OS
     */
    private fun getOpenSettingsIntent(activity: MainActivity): Intent {
        // The "package:" URI opens this app's own details page in Settings.
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
    }

    /**
     * Start all queued scans and create callback for them if one was not already created. Each
     * scan is started in LOW_LATENCY mode.
     */
    @Synchronized
    private fun startScan() {
        // Removing through the iterator empties the queue during the loop without a
        // ConcurrentModificationException.
        queuedScanCallbacks.iterator().run {
            while (hasNext()) {
                val (scanOptions, scanCallback) = next()

                // If these options are already running, the stored callback is reused, so stopScan
                // stops the same callback the scanner holds.
                if (scanCallbacks[scanOptions] == null) {
                    scanCallbacks[scanOptions] = scanCallback
                }

                // A null filter list delivers every advertiser. setScanMode changes the options'
                // own builder and overrides any mode already set on it.
                bleScanner?.startScan(
                    null,
                    scanOptions.builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    scanCallbacks[scanOptions]
                )
                remove()
            }
        }

        // Reports success even when the queue was empty or the scanner was null.
        updateListeners(true)
    }

    /**
     * Start all paused scans when the Activity resumes.
     */
    fun restartScans() {
        activityRef.get()?.run {
            when {
                // After a pause, this restarts unconditionally. Otherwise it restarts only when
                // Bluetooth is on and the permissions are already granted.
                shouldRestartScans || (isBluetoothEnabled(this) && hasSystemPermissions(permissions)) -> {
                    MobileTechLogger.d("Restarting Scans")
                    verifyRequirementsForBluetooth()
                    // Cleared once verification starts, not when scans actually start.
                    shouldRestartScans = false
                }
            }
        }
    }

    /**
     * Stop all active scans.
     */
    @Synchronized
    fun stopScan() {
        // Throws IllegalStateException when permissions are missing. Nothing is checked when the
        // activity is gone.
        ensureBluetoothAvailability("Trying to stop a BLE scan without without the proper bluetooth requirements")

        scanCallbacks.iterator().run {
            while (hasNext()) {
                bleScanner?.stopScan(next().value)
                remove()
            }
        }
    }

    /**
     * Stop all active scans when the Activity becomes paused and queue them to be restarted.
     * This is only allowed if we have the proper permissions.
     */
    @Synchronized
    fun pauseActiveScans() {
        // Without active scans the flag stays unchanged and nothing is queued.
        if (isScanning()) {
            ensureBluetoothAvailability("Trying to pause BLE scans without the proper bluetooth requirements")

            MobileTechLogger.d("Pausing Scans")
            shouldRestartScans = true
            scanCallbacks.iterator().run {
                while (hasNext()) {
                    val (scanOptions, scanCallback) = next()

                    bleScanner?.stopScan(scanCallback)
                    // Overwrites any queued callback for these options, so a resume delivers to
                    // the callback that was running.
                    queuedScanCallbacks[scanOptions] = scanCallback
                    remove()
                }
            }
        }
    }

    /**
     * A small helper method to determine if scans are active on a given device.
     */
    fun isScanning(): Boolean {
        // Counts only scans handed to the scanner. Queued scans do not count.
        return scanCallbacks.isNotEmpty()
    }

    /**
     * Notifies all listeners whether the scan started. Each listener can act on the scan status as needed.
     */
    @Synchronized
    private fun updateListeners(scanStartedSuccessfully: Boolean) {
        listeners.iterator().run {
            while (hasNext()) {
                // Each branch calls next() once, so every listener gets exactly one call.
                if (scanStartedSuccessfully) next().onStartScanSuccessful() else next().onStartScanUnsuccessful()
            }
        }
        listeners.clear()
    }

    private fun deviceSupportsBluetooth(activity: Activity): Boolean {
        return activity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    private fun isBluetoothEnabled(activity: Activity): Boolean {
        // False when the service or its adapter is unavailable.
        return (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true
    }

    private fun ensureBluetoothAvailability(errorMessage: String) {
        // With no activity, all checks are skipped and nothing is thrown.
        val activity = activityRef.get() ?: return

        val checkSystemPermission =
            fun(permission: String, message: String) {
                if (!activity.hasSystemPermission(permission)) {
                    throw IllegalStateException(message)
                }
            }

        when {
            VersionUtils.isVersionAtLeast12() -> {
                checkSystemPermission(Manifest.permission.BLUETOOTH_SCAN, errorMessage)
                checkSystemPermission(Manifest.permission.BLUETOOTH_CONNECT, errorMessage)
            }
            else -> checkSystemPermission(Manifest.permission.BLUETOOTH_ADMIN, errorMessage)
        }
    }

    companion object {

        // Stores request codes for accessing BLE on a device based off of the OS API
        const val PERMISSIONS_BLE_BELOW_12 = 1
        /**
         * These three values must stay distinct, because the result handlers dispatch on them.
         */
        const val REQUEST_ENABLE_BT = 2
        const val PERMISSIONS_BLE_12PLUS = 3

        /**
         * The same names are requested under both permission request codes.
         */
        private val permissions = BluetoothPermissions.bleCentralPermissionNames
    }
}
