package com.lorvirio.alarmmobile.core.util.androidpermission

import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.lorvirio.alarmmobile.core.util.BaseLogger

/**
 * A helper class that is used to request an Android permission in the function
 * [requestPermission] and delegate the result of the permission request to the
 * [listener] constructor parameter.
 */
class AndroidPermissionDelegate(
    resultCaller: ActivityResultCaller,
    private val listener: AndroidPermissionResultListener,
) {

    private var context: Context? = null
    private var fragment: Fragment? = null
    private val requestPermissionLauncher: ActivityResultLauncher<String>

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
            ActivityResultContracts.RequestPermission()
        ) { isGranted -> listener.onPermissionResult(isGranted) }

        // An Activity is a Context, but a Fragment is not, so each is stored separately. The
        // launcher is already registered if this throws.
        when (resultCaller) {
            is Context -> context = resultCaller
            is Fragment -> fragment = resultCaller
            else -> throw IllegalArgumentException("Listener must be an Activity or AlarmFragment")
        }
    }

    /**
     * A function to request a single Android System [permission]
     * If [permission] is already granted, [AndroidPermissionResultListener.onPermissionResult] will be callback to [listener]
     * with result as granted
     */
    fun requestPermission(permission: String) {
        val alreadyGrantedPermission = contextOrNull?.hasAndroidPermission(permission)
        if (alreadyGrantedPermission == true) {
            // The system prompt is skipped and the listener is called synchronously.
            listener.onPermissionResult(true)
        } else if (alreadyGrantedPermission == false) {
            requestPermissionLauncher.launch(permission)
        } else {
            // Without a context, nothing is launched and the listener is never called; only an
            // error is logged.
            try {
                throw IllegalStateException("Permission [$permission] was requested before context was available!")
            } catch (exc: IllegalStateException) {
                BaseLogger.e(exc.message)
            }
        }
    }

}
