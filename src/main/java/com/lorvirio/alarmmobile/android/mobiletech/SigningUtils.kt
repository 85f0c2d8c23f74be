package com.lorvirio.alarmmobile.android.mobiletech

import android.app.Activity
import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * The signature gate: the package must be signed with the release certificate.
 */
object SigningUtils {
    /**
     * SHA-256 of the release signing certificate. It is not part of this tree, so every build made from it fails the
     * check.
     */
    private const val RELEASE_CERTIFICATE_SHA256 = ""

    @JvmStatic
    fun isSignatureValid(activity: Activity): Boolean {
        if (RELEASE_CERTIFICATE_SHA256.isEmpty()) return false
        return try {
            val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signers = info.signingInfo?.apkContentsSigners ?: return false
            signers.isNotEmpty() && signers.all { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                    .joinToString("") { "%02X".format(it) } == RELEASE_CERTIFICATE_SHA256
            }
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
