/*
 * Side-effect hooks on Result. Each runs its action only for the matching variant and returns the
 * same instance for chaining. Java callers see these functions in ResultKt.
 */
@file:JvmName("ResultKt")

package com.lorvirio.alarmmobile.bluetooth.common.util

internal inline fun <T, E> Result<T, E>.onSuccess(
    action: (T) -> Unit
): Result<T, E> {
    return when(this) {
        is Result.Error -> this
        is Result.Success -> {
            action(this.data)
            this
        }
    }
}

internal inline fun <T, E> Result<T, E>.onError(
    action: (E) -> Unit
): Result<T, E> {
    return when(this) {
        is Result.Error -> {
            action(this.error)
            this
        }
        is Result.Success -> this
    }
}
