/*
 * Shared empty-string constant.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

object StringUtils {
    const val EMPTY = ""
}
