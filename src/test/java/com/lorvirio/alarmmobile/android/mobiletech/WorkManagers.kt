package com.lorvirio.alarmmobile.android.mobiletech

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.Executors

/**
 * Initialises WorkManager for this test's application, as WorkManager's own start-up provider does in a merged build,
 * running work on a background thread of its own. The instance a previous test left behind is dropped first.
 */
fun initWorkManager(context: Context) {
    for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
}
