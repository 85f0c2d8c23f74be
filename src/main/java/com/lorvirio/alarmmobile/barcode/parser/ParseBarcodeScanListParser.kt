/*
 * Supplies the list element name kvp and a per-element parse for the ArrayListParser base, which
 * hands each element to a new ParseBarcodeScanListItemParser.
 */
package com.lorvirio.alarmmobile.barcode.parser

import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanItem
import com.lorvirio.alarmmobile.core.webservice.parser.ArrayListParser
import org.xmlpull.v1.XmlPullParser

class ParseBarcodeScanListParser : ArrayListParser<ParseBarcodeScanItem>() {
    override fun getListElementName(): String {
        return "kvp"
    }

    override fun doParseListElement(parser: XmlPullParser?): ParseBarcodeScanItem {
        return ParseBarcodeScanListItemParser().parse(parser)
    }
}
