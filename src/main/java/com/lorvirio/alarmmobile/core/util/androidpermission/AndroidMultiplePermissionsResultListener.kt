/*
 * Receives permission request results, mapping each permission name to whether it was granted.
 */
package com.lorvirio.alarmmobile.core.util.androidpermission

interface AndroidMultiplePermissionsResultListener {
    fun onPermissionsResult(permissionsGranted: Map<String, Boolean>)
}
