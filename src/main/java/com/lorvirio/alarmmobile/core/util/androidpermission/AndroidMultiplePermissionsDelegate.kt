package com.lorvirio.alarmmobile.core.util.androidpermission

import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.lorvirio.alarmmobile.core.util.BaseLogger

/**
 * A helper class that is used to request Android system permissions in the function
 * [requestPermissions] and delegate the result of the permission request to the
 * [listener] constructor parameter.
 */
class AndroidMultiplePermissionsDelegate(
    resultCaller: ActivityResultCaller,
    private val listener: AndroidMultiplePermissionsResultListener,
) {

    private var context: Context? = null
    private var fragment: Fragment? = null
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>>

    /**
     * A Fragment's context is null until it is attached, so this is null before attach or after
     * detach.
     */
    private val contextOrNull: Context?
        get() = fragment?.context ?: context

    init {
        // AndroidX requires launchers to be registered before the caller reaches STARTED, so
        // construct this delegate during the caller's creation.
        requestPermissionLauncher = resultCaller.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionsGranted -> listener.onPermissionsResult(permissionsGranted) }

        // An Activity is a Context, but a Fragment is not, so each is stored separately. The
        // launcher is already registered if this throws.
        when (resultCaller) {
            is Context -> context = resultCaller
            is Fragment -> fragment = resultCaller
            else -> throw IllegalArgumentException("Listener must be an Activity or AlarmFragment")
        }
    }

    /**
     * A function to request a set of Android System [permissions].
     * If all permissions in the set of [permissions] is already granted, [AndroidMultiplePermissionsResultListener.onPermissionsResult] will be callback to [listener]
     * with each permission listed as granted
     */
    fun requestPermissions(permissions: Array<String>) {
        // On API 33 and above, this check may rewrite entries of the array in place, and the
        // rewritten array is then what gets launched.
        var alreadyGrantedPermissions = contextOrNull?.hasAndroidPermissions(permissions)
        if (alreadyGrantedPermissions == true) {
            // The system prompt is skipped and the listener is called synchronously. An empty
            // array counts as all granted and yields an empty map.
            listener.onPermissionsResult(permissions.associateWith { true })
        } else if (alreadyGrantedPermissions == false) {
            requestPermissionLauncher.launch(permissions)
        } else {
            // Without a context, nothing is launched and the listener is never called; only an
            // error is logged.
            try {
                throw IllegalStateException("Permissions [$permissions] were requested before context was available!")
            } catch (exc: IllegalStateException) {
                BaseLogger.e(exc.message)
            }
        }
    }

}
