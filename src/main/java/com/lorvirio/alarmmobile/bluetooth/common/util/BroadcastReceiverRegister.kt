/*
 * Abstracts receiver registration on a Context so it can be swapped, for example in tests.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

interface BroadcastReceiverRegister {
    fun registerReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        intentFilter: IntentFilter
    )

    fun unregisterReceiver(
        context: Context,
        receiver: BroadcastReceiver
    )
}
