/*
 * Pairs the second PAKE message with the confirmation keys in one read-only holder.
 */
package com.lorvirio.alarmmobile.crypto.pake.state

import com.lorvirio.alarmmobile.crypto.pake.model.ConfirmationKeys
import com.lorvirio.alarmmobile.crypto.pake.model.Pake2

class Pake3PrerequisiteState(
    val pake2: Pake2,
    val confirmationKeys: ConfirmationKeys,
)
