/*
 * Mutable holder in which every field starts null and is set on its own. Any subset may be present
 * at a time, and nothing here enforces an order of writes or clears old values.
 */
package com.lorvirio.alarmmobile.crypto.pake.state

import com.lorvirio.alarmmobile.crypto.pake.model.ConfirmationKeys
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsRequest
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse
import com.lorvirio.alarmmobile.crypto.pake.model.Pake1
import com.lorvirio.alarmmobile.crypto.pake.model.Pake2
import com.lorvirio.alarmmobile.crypto.pake.model.Pake3
import com.lorvirio.alarmmobile.crypto.pake.model.PakeValuesInitiator
import java.math.BigInteger

class Spake2PlusState {
    var pbkdfParamsRequest: PBKDFParamsRequest? = null
    var pbkdfParamsResponse: PBKDFParamsResponse? = null
    var pakeValuesInitiator: PakeValuesInitiator? = null
    var privateX: BigInteger? = null

    /**
     * The message fields are independent of the PBKDF and initiator values above, so a reader must
     * null-check each one before building a prerequisite state.
     */
    var pake1: Pake1? = null
    var pake2: Pake2? = null
    var pake3: Pake3? = null
    var confirmationKeys: ConfirmationKeys? = null
}
