/*
 * Immutable result bundling the build number, device name, OS, UID, application type code and OS
 * version.
 */
package com.lorvirio.alarmmobile.android.mobiletech.notifications

data class GetDeviceDataResult(
    val application_build_number: String,
    val device_name: String,
    val device_os: String,
    val device_uid: String,
    val mobile_application_type: Int,
    val os_version: String)
