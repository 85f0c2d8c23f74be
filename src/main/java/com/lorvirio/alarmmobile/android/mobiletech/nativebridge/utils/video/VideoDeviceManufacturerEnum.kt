/*
 * Assigns each video device manufacturer a numeric id and resolves ids back to entries.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.utils.video

enum class VideoDeviceManufacturerEnum
    (private val manufacturerId: Int) {
    ADC(0),
    PANASONIC(1),
    SKYBELL(2),
    LG(3),
    HIKVISION(4),
    LITEON(5),
    SAMSUNG(6),
    SERCOMM(7),
    CHICONY(9),
    FUSION(10);


    companion object {
        fun getManufacturerFromId(manufacturerId: Int): VideoDeviceManufacturerEnum {
            val manufacturer: VideoDeviceManufacturerEnum? =
                VideoDeviceManufacturerEnum.entries.firstOrNull { it.manufacturerId == manufacturerId }
            // Ids with no entry, such as 8 or -1, resolve to FUSION instead of null.
            return manufacturer ?: FUSION
        }
    }
}
