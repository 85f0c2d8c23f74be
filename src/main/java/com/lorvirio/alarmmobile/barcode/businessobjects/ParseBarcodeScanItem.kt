/*
 * One parsed key-value pair, which starts with a Default key and an empty value.
 */
package com.lorvirio.alarmmobile.barcode.businessobjects

class ParseBarcodeScanItem(
    var key: ParsedBarcodeScanKey = ParsedBarcodeScanKey.Default,
    var value: String = ""
)
