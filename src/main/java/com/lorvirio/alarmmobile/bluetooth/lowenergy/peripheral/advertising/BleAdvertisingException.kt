/*
 * Exception thrown by the BLE advertising code, carrying only a message.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.peripheral.advertising

class BleAdvertisingException(override val message : String) : Exception(message)
