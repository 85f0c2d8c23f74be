/*
 * Maps integer keys of parsed pairs to names; fromInt turns an unknown key, such as 5, into
 * Default.
 */
package com.lorvirio.alarmmobile.barcode.businessobjects

enum class ParsedBarcodeScanKey(val key: Int) {
    Default(0),
    MAC(1);

    companion object {
        private val map = entries.associateBy(ParsedBarcodeScanKey::key)
        fun fromInt(type: Int) = map[type] ?: Default
    }
}
