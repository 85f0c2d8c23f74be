/*
 * Registers and unregisters receivers with logging.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger

class BroadcastReceiverRegisterImpl: BroadcastReceiverRegister {

    override fun registerReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        intentFilter: IntentFilter,
    ) {
        AlarmBluetoothLogger.d("Registering the receiver $receiver")
        // ContextCompat applies the not-exported flag across API levels. System broadcasts such as
        // Bluetooth state changes still arrive, but other apps cannot send to this receiver.
        ContextCompat.registerReceiver(
            context,
            receiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun unregisterReceiver(
        context: Context,
        receiver: BroadcastReceiver
    ) {
        AlarmBluetoothLogger.d("Unregistering the receiver $receiver")
        // Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
        // registered, so callers must track registration.
        context.unregisterReceiver(receiver)
    }
}
