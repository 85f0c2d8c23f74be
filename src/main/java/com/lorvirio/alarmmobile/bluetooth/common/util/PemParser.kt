/*
 * Converts PEM text to DER bytes. It removes the format's markers and newlines, then
 * Base64-decodes the rest.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

import android.util.Base64

object PemParser {
    private const val NEW_LINE = "\n"
    private const val EMPTY_STRING = ""

    fun extractDerFormatKey(pemFormatKey: ByteArray, formatType: PemFormatType): ByteArray {
        val onlyBase64Key = String(pemFormatKey, Charsets.UTF_8)
            .replace(formatType.beginningString, EMPTY_STRING)
            .replace(NEW_LINE, EMPTY_STRING)
            .replace(formatType.endString, EMPTY_STRING)

        // Android's Base64.decode throws IllegalArgumentException if the remaining text is not
        // valid Base64.
        return Base64.decode(onlyBase64Key, Base64.DEFAULT)
    }
}
