package com.lorvirio.alarmmobile.crypto.pake

/**
 * Possible Spake2 errors
 */
enum class Spake2PlusError(val errorCode: Int) {
    // Generic error
    GENERIC_ERROR(1),

    // Invalid state
    INVALID_STATE(2),

    // Invalid PBKDF2ParamResponse
    INVALID_PBKDF_PARAM_RESPONSE(3),

    // Invalid Pake2 pB
    INVALID_PAKE2_PB(4),

    // Invalid Pake2 cB
    INVALID_PAKE2_CB(5)
}
