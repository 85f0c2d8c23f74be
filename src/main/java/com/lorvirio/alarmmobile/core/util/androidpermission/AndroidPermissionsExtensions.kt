package com.lorvirio.alarmmobile.core.util.androidpermission

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Extension to check if a permission is already accepted by the system.
 * A helper function that calls AndroidPermissionsUtils().hasPermission directly
 * provides an easier API to developers
 * @return true if accepted, else false
 */
fun Fragment.hasAndroidPermission(permission: String): Boolean {
    // A detached Fragment has no context, so this returns false rather than throwing.
    return context?.hasAndroidPermission(permission) ?: false
}

/**
 * Extension to check if permissions are already accepted by the system.
 * A helper function that calls AndroidPermissionsUtils().hasPermissions directly
 * provides an easier API to developers
 * @return true if all(!) permissions are accepted
 */
fun Fragment.hasAndroidPermissions(permissions: Array<String>): Boolean {
    // A detached Fragment reports false even if the permissions are held.
    return context?.hasAndroidPermissions(permissions) ?: false
}

/**
 * Extension to check if a permission is already accepted by the system.
 * A helper function that calls AndroidPermissionsUtils().hasPermission directly
 * provides an easier API to developers
 * @return true if accepted, else false
 */
fun Context.hasAndroidPermission(permission: String): Boolean {
    // The single name is wrapped in a new array, so no caller array is rewritten here.
    return AndroidPermissionsUtils().hasPermission(this, permission)
}

/**
 * Extension to check if permissions are already accepted by the system.
 * A helper function that calls AndroidPermissionsUtils().hasPermissions directly
 * provides an easier API to developers
 * @return true if all(!) permissions are accepted
 */
fun Context.hasAndroidPermissions(permissions: Array<String>): Boolean {
    // On API 33 and above, entries of the caller's array may be rewritten in place.
    return AndroidPermissionsUtils().hasPermissions(this, permissions)
}
