package com.lorvirio.alarmmobile.core.util.androidpermission

/**
 * An interface for listening to Android permission results
 */
fun interface AndroidPermissionResultListener {
    /**
     * This is also called with true, without any prompt, when the permission is already held.
     */
    fun onPermissionResult(isGranted: Boolean)
}
