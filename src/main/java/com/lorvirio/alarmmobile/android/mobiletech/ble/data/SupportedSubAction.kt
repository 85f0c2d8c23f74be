package com.lorvirio.alarmmobile.android.mobiletech.ble.data

/**
 * This class represents SupportedSubAction with attributes needed for sub action.
 */
class SupportedSubAction(val name: String, val isSupported: Boolean)
