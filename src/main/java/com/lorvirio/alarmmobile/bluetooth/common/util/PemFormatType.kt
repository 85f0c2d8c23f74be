/*
 * Holds the header and footer marker lines for each PEM block type. The private constructor allows
 * only the nested objects, and PublicKey is the only one.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

sealed class PemFormatType private constructor(
    val beginningString: String,
    val endString: String
) {

    object PublicKey: PemFormatType(
        beginningString = BEGIN_PUBLIC_KEY,
        endString = END_PUBLIC_KEY
    )

    companion object {
        private const val BEGIN_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----"
        private const val END_PUBLIC_KEY = "-----END PUBLIC KEY-----"
    }
}
