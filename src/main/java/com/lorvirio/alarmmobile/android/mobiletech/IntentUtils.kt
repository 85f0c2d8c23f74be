/*
 * Builds intents that open the system screens for all-files access, one for this app and one for
 * every app; both need API level 30 or higher.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi

@Suppress("unused")
object IntentUtils {
    private const val PACKAGE = "package:"

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.R)
    fun createOpenAppStorageSettingsIntent(context: Context): Intent {
        // The package: prefix plus this app's package name forms the data URI that points the
        // settings screen at this app's own entry.
        return Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                .addCategory(Intent.CATEGORY_DEFAULT)
                    .setData(Uri.parse(PACKAGE + context.packageName))
    }

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.R)
    fun createOpenStorageSettingsIntent(): Intent {
        return Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
    }

}
