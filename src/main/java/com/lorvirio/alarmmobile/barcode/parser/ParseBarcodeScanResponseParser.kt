package com.lorvirio.alarmmobile.barcode.parser

import com.lorvirio.alarmmobile.barcode.response.ParseBarcodeScanResponse
import com.lorvirio.alarmmobile.core.webservice.parser.BaseParser
import org.xmlpull.v1.XmlPullParser

class ParseBarcodeScanResponseParser : BaseParser<ParseBarcodeScanResponse>() {

    override fun doParse(parser: XmlPullParser?):ParseBarcodeScanResponse {

        val response = ParseBarcodeScanResponse()

        // Records the depth of the starting element, so that the loop can recognise the end tag
        // that closes it.
        val startNodeDepth = parser?.depth

        while (true) {
            when(parser?.eventType) {
                XmlPullParser.START_TAG -> {
                    val tag = parser?.name
                    // The pbr wrapper itself is skipped; every other start tag goes to
                    // parseInnerNode.
                    if (tag != "pbr")
                        parseInnerNode(tag!!, response, parser)
                }
                // Nested end tags are passed over; only the end tag at the starting depth returns
                // the response.
                XmlPullParser.END_TAG -> if(startNodeDepth != null && parser?.depth == startNodeDepth) return response
            }

            parser?.nextTag()
        }
    }

    /**
     * Only a pb tag fills barcodeScanList; other tags leave the response unchanged.
     */
    private fun parseInnerNode(tag: String, response: ParseBarcodeScanResponse, parser: XmlPullParser?) {
        when(tag){
            "pb" -> {
                val listParser = ParseBarcodeScanListParser()
                response.barcodeScanList = listParser.parse(parser)
            }
        }
    }

    override fun parseAttributes(data: ParseBarcodeScanResponse?, parser: XmlPullParser?) {
    }
}
