package com.lorvirio.alarmmobile.core.util.androidpermission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.lorvirio.alarmmobile.core.util.BaseVersionUtils

/**
 * A Helper class to check Android permissions
 */
class AndroidPermissionsUtils {

    /**
     * Check if permission [permission] has already been granted.
     * @return true if already granted else false
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        // The temporary array absorbs any rewrite, so the caller's string is unaffected.
        return hasPermissions(context, arrayOf(permission))
    }

    /**
     * Check if permissions [permissions] has already been granted.
     * This function has different implementation when comparing between Android Api level lower or bigger than 33
     * @return true if all the inputted permissions in [permissions] is granted, else false
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // On API 33 and above, storage permission names are handled separately.
        return if (BaseVersionUtils.isVersionAtLeast13()) {
            hasAndroidPermissionsApi33Impl(context, permissions)
        } else {
            hasAndroidPermissionsImpl(context, permissions)
        }
    }

    /**
     * Check if permissions [permissions] has already been granted.
     * @return true if all the inputted permissions in [permissions] is granted, else false
     */
    private fun hasAndroidPermissionsImpl(context: Context, permissions: Array<String>): Boolean =
        permissions.all { permission -> isPermissionGranted(context, permission) }

    /**
     * Check if permissions [permissions] has already been granted.
     * WRITE_EXTERNAL_STORAGE is not checked, and each other checked entry is replaced
     * in [permissions] by its media permission name.
     * @return true if all the inputted permissions in [permissions] is granted, else false
     */
    private fun hasAndroidPermissionsApi33Impl(context: Context, permissions: Array<String>): Boolean {
        for (index in permissions.indices) {
            // WRITE_EXTERNAL_STORAGE never makes the result false on this path.
            if (permissions[index] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                continue
            }
            // The rewrite happens in place and stops at the first denied entry. For example,
            // [READ_EXTERNAL_STORAGE, CAMERA] becomes [READ_MEDIA_IMAGES, CAMERA].
            permissions[index] = checkMediaPermissionName(permissions[index])
            if (!isPermissionGranted(context, permissions[index])) {
                return false
            }
        }
        // An empty array, or one holding only WRITE_EXTERNAL_STORAGE, returns true.
        return true
    }

    /**
     * Check if permission [permission] has already been granted.
     * @return true if already granted, else false
     */
    private fun isPermissionGranted(context: Context, permission: String): Boolean {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /**
         * Replaced by [AndroidPermissionDelegate] and [AndroidMultiplePermissionsDelegate]. For more
         * details, check [AndroidPermissionDelegate.requestPermission]
         */
        @Deprecated(
            "Use isGranted parameter in AndroidPermissionResultListener.onPermissionResult(isGranted: Boolean) to check "
                    + "if permission is granted instead",
        )
        fun didGrantPermission(
            permissions: Array<String>,
            grantResults: IntArray,
            permissionToCheck: String,
        ): Boolean {
            var permissionToCheck = permissionToCheck
            var permissionToCheckIndex = 0
            if (BaseVersionUtils.isVersionAtLeast13()) {
                // This applies the same mapping so the name matches arrays that were rewritten
                // before launch.
                permissionToCheck = checkMediaPermissionName(permissionToCheck)
            }
            //Find the index of [permissionToCheck] in permissions array
            permissions.indices.forEach { index ->
                if (permissions[index] == permissionToCheck) {
                    // If the name occurs more than once, the last match wins. If it is absent,
                    // index 0 is used.
                    permissionToCheckIndex = index
                }
            }

            // The size check returns false for an empty or short grantResults instead of throwing.
            return if (grantResults.size > permissionToCheckIndex && grantResults[permissionToCheckIndex] ==
                PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else false
        }

        /**
         * Only READ_EXTERNAL_STORAGE is mapped; every other name passes through unchanged.
         */
        private fun checkMediaPermissionName(permissionName: String): String =
            if (permissionName == Manifest.permission.READ_EXTERNAL_STORAGE) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                permissionName
            }
    }
}
