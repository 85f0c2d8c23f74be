/*
 * Success or error outcome, each carrying its typed value.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

sealed interface Result<out D, out E> {
    data class Success<out D>(val data: D): Result<D, Nothing>
    data class Error<out E>(val error: E): Result<Nothing, E>
}
