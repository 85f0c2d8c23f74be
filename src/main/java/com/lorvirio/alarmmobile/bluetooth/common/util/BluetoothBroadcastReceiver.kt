/*
 * Turns system Bluetooth on/off broadcasts into calls on a single BluetoothStateListener. A
 * registrar uses provideIntentFilter to subscribe this receiver to ACTION_STATE_CHANGED, and
 * onReceive passes on only the final ON and OFF states.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class BluetoothBroadcastReceiver(
    private val listener: BluetoothStateListener
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            // Null extras make the subject null, and transitional states such as STATE_TURNING_ON
            // or STATE_TURNING_OFF match no branch, so those broadcasts are ignored.
            when (intent.extras?.getInt(BluetoothAdapter.EXTRA_STATE)) {
                BluetoothAdapter.STATE_OFF -> handleBluetoothDisabled()
                BluetoothAdapter.STATE_ON -> handleBluetoothEnabled()
            }
        }
    }

    private fun handleBluetoothDisabled() {
        listener.onBluetoothDisabled()
    }

    private fun handleBluetoothEnabled() {
        listener.onBluetoothEnabled()
    }

    fun provideIntentFilter(): IntentFilter {
        return IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    }
}
