/*
 * A process-wide singleton that fans out Bluetooth on/off broadcasts to any number of listeners
 * while keeping at most one system receiver registered. The first registered listener registers
 * the receiver, and removing the last listener unregisters it. The isRegistered flag keeps
 * register and unregister calls balanced.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

import android.content.Context

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger

object BluetoothStateProviderImpl: BluetoothStateProvider, BluetoothStateListener {
    private val receiverRegister: BroadcastReceiverRegister = BroadcastReceiverRegisterImpl()
    /**
     * Passes itself as the receiver's listener, so each broadcast reaches onBluetoothEnabled or
     * onBluetoothDisabled here before being fanned out.
     */
    private val bluetoothBroadcastReceiver = BluetoothBroadcastReceiver(this)
    private val listeners: MutableList<BluetoothStateListener> = mutableListOf()

    /**
     * Tracks the receiver's registration so that the register and unregister calls on the Context
     * happen once each.
     */
    private var isRegistered = false

    override fun registerListener(listener: BluetoothStateListener, context: Context) {
        // A duplicate listener returns early, so each listener is notified once per event.
        if (listener in listeners) {
            AlarmBluetoothLogger.d("Listener is already registered, not adding to the list of listeners")
            return
        }

        listeners.add(listener)
        registerReceiver(context)
    }

    private fun registerReceiver(context: Context) {
        if (isRegistered) {
            AlarmBluetoothLogger.d("Bluetooth Broadcast receiver is already registered, dropping...")
            return
        }
        isRegistered = true
        receiverRegister.registerReceiver(
            context,
            bluetoothBroadcastReceiver,
            bluetoothBroadcastReceiver.provideIntentFilter()
        )
    }

    override fun unregisterListener(listener: BluetoothStateListener, context: Context) {
        // Removing a listener that is not in the list changes nothing, but the receiver is still
        // unregistered if the list is empty.
        listeners.remove(listener)
        unregisterReceiverOnNoListeners(context)
    }

    private fun unregisterReceiverOnNoListeners(context: Context) {
        if (listeners.isNotEmpty()) {
            return
        }

        unregisterReceiver(context)
    }

    private fun unregisterReceiver(context: Context) {
        if (!isRegistered) {
            AlarmBluetoothLogger.d("Bluetooth Broadcast receiver is already unregistered, dropping...")
            return
        }
        isRegistered = false
        receiverRegister.unregisterReceiver(context, bluetoothBroadcastReceiver)
    }

    override fun onBluetoothEnabled() {
        onBluetoothEnabled(listeners)
    }

    override fun onBluetoothDisabled() {
        onBluetoothDisabled(listeners)
    }

    private fun onBluetoothEnabled(listeners: List<BluetoothStateListener>) {
        // Iterates over a snapshot, so a listener that registers or unregisters inside its
        // callback does not modify the list being looped over.
        val copiedList = listeners.toList()
        copiedList.forEach {
            it.onBluetoothEnabled()
        }
    }

    private fun onBluetoothDisabled(listeners: List<BluetoothStateListener>) {
        val copiedList = listeners.toList()
        copiedList.forEach {
            it.onBluetoothDisabled()
        }
    }
}
