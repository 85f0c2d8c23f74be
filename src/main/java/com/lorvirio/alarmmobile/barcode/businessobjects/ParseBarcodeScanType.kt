/*
 * Maps integer codes to parse scan types; fromInt returns Default for any unknown code.
 */
package com.lorvirio.alarmmobile.barcode.businessobjects

enum class ParseBarcodeScanType(val type : Int){
    Default(0),
    Camera(1);

    companion object {
        private val map = entries.associateBy(ParseBarcodeScanType::type)
        fun fromInt(type: Int) = map[type] ?: Default
    }
}
