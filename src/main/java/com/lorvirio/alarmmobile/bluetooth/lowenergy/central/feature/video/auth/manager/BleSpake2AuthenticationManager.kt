/*
 * Contract for password-based authentication with a camera, where the mobile PBKDF parameters are
 * exposed and the firmware's are supplied through setFirmwarePBKDFParam. performAuthentication
 * returns nothing, and its outcome arrives as an AuthenticationEvents value on authEventsFlow.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.manager

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.FirmwareParams
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.MobileParams
import kotlinx.coroutines.flow.Flow

interface BleSpake2AuthenticationManager {
    val authEventsFlow: Flow<AuthenticationEvents>
    val mobilePBKDFParams: MobileParams
    fun setFirmwarePBKDFParam(firmwareParams: FirmwareParams)
    fun performAuthentication(blePassword: String, macAddress: String)
}
