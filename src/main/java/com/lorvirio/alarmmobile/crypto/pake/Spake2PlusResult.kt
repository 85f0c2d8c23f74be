/*
 * Carries each PAKE step's outcome: either its data or a Spake2PlusError.
 */
package com.lorvirio.alarmmobile.crypto.pake

sealed class Spake2PlusResult<out T> {
    data class Success<out T>(val data: T) : Spake2PlusResult<T>()
    data class Failure<out T>(val error: Spake2PlusError) : Spake2PlusResult<T>()
}
