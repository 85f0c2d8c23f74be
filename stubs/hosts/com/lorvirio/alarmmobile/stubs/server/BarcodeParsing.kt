// Stand-in: the barcode parsing action of the mobile web services (a server these machines lack). It reads the
// posted barcode: key 0 is the code itself; key 1 is the MAC address (12 hex digits, separators allowed) when the
// code holds one. A code with characters a label never has gives no values.
package com.lorvirio.alarmmobile.stubs.server

import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer.Companion.xml

object BarcodeParsing {
    private val mac = Regex("(?i)(?<![0-9a-f])((?:[0-9a-f]{2}[:-]?){5}[0-9a-f]{2})(?![0-9a-f])")
    private val label = Regex("[A-Za-z0-9:;,._/ -]+")

    fun installOn(server: MobileWebServicesServer) = server.on("ParseBarcodeScan") { form ->
        val barcode = form["Barcode"].orEmpty().trim()
        val values = if (!label.matches(barcode)) emptyList() else listOfNotNull(
            "0" to barcode,
            mac.find(barcode)?.let { "1" to it.value.replace(Regex("[:-]"), "").uppercase() },
        )
        xml(values.joinToString("", "<pbr><pb>", "</pb></pbr>") { (k, v) -> "<kvp k=\"$k\" v=\"$v\"/>" })
    }
}
