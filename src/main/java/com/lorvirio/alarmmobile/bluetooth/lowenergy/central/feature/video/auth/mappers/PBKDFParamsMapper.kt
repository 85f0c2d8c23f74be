/*
 * Maps PBKDF parameter exchange values between the crypto layer's types and the BLE characteristic
 * models. Byte arrays become hex strings and back, and session and passcode IDs are narrowed to 16
 * bits.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.PBKDFParametersResponse
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.FirmwareParams
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.MobileParams
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util.BleCameraVersioningUtils
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParameters
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsRequest
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse

/**
 * Masking with 0xFFFF keeps each ID in 0..65535, so a 16-bit value of -1 is sent as 65535.
 */
internal fun PBKDFParamsRequest.toMobileParams() = MobileParams(
    initiatorRandom = initiatorRandom.toHexString(),
    initiatorSessionId = initiatorSessionId.toInt() and 0xFFFF,
    passcodeId = passcodeId.toInt() and 0xFFFF,
    hasPBKDFParameters = hasPBKDFParameters,
    moduleVersion = BleCameraVersioningUtils.MODULE_VERSION,
)

/**
 * The salt arrives as hex and is decoded to raw bytes, while the iteration count is copied
 * unchanged.
 */
private fun PBKDFParametersResponse.toPBKDFParameters() = PBKDFParameters(
    iterationCount = iterations,
    salt = salt.hexToByteArray(),
)

/**
 * toShort keeps only the low 16 bits, so 70000 becomes 4464, and 65535 becomes 65535u after
 * toUShort.
 */
internal fun FirmwareParams.toPBKDFParamsResponse(): PBKDFParamsResponse = PBKDFParamsResponse(
    initiatorRandom = initiatorRandom.hexToByteArray(),
    responderRandom = responderRandom.hexToByteArray(),
    responderSessionId = responderSessionId.toShort().toUShort(),
    pbkdfParameters = pbkdfParameters.toPBKDFParameters()
)
