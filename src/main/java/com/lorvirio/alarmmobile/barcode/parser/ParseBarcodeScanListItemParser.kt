/*
 * Builds one ParseBarcodeScanItem from the attributes of the current XML element: doParse creates
 * an empty item and fills it through parseAttributes.
 */
package com.lorvirio.alarmmobile.barcode.parser

import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanItem
import com.lorvirio.alarmmobile.barcode.businessobjects.ParsedBarcodeScanKey
import com.lorvirio.alarmmobile.core.webservice.parser.BaseParser
import org.xmlpull.v1.XmlPullParser

class ParseBarcodeScanListItemParser : BaseParser<ParseBarcodeScanItem>() {

    override fun doParse(parser: XmlPullParser?): ParseBarcodeScanItem {
        val item = ParseBarcodeScanItem()
        parseAttributes(item, parser)
        return item
    }

    override fun parseAttributes(item: ParseBarcodeScanItem?, parser: XmlPullParser?) {
        // A null item is left alone, and nothing is read.
        item?.let {
            // The fallback 0 and any unknown code, such as 9, both end as Default.
            val key = getInteger(parser, "k", 0)
            item.key = ParsedBarcodeScanKey.fromInt(key)
            item.value = getString(parser, "v", "")
        }
    }
}
