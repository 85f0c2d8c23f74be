/*
 * Builds a web-service action request that sends a barcode and its parse type under the
 * ParseBarcodeScan action and turns the XML reply into a ParseBarcodeScanResponse. The constructor
 * arguments are written into the post data once, in init. doParseXml then hands the reply's pull
 * parser to ParseBarcodeScanResponseParser.
 */
package com.lorvirio.alarmmobile.barcode.request

import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanType
import com.lorvirio.alarmmobile.barcode.parser.ParseBarcodeScanResponseParser
import com.lorvirio.alarmmobile.barcode.response.ParseBarcodeScanResponse
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.core.webservice.request.BaseActionRequest
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

class ParseBarcodeScanRequest(override val buildConfigHelper: BuildConfigHelper,
                              barcode: String,
                              barcodeScanType: ParseBarcodeScanType)
    : BaseActionRequest<ParseBarcodeScanResponse>() {

    companion object {
        private const val ACTION = "ParseBarcodeScan"

        private const val KEY_BARCODE = "Barcode"
        private const val KEY_SCAN_TYPE = "BarcodeParseType"
    }

    init {
        setPostData(KEY_BARCODE, barcode)
        // The scan type is posted as its type property turned into a string.
        setPostData(KEY_SCAN_TYPE, barcodeScanType.type.toString())
    }

    override val action: String
        get() = ACTION

    /**
     * Always false, so this response never asks for an off-site check, whatever it contains.
     */
    override fun shouldCheckOffSite(response: ParseBarcodeScanResponse): Boolean {
        return false
    }

    @Throws(IOException::class, XmlPullParserException::class)
    override fun doParseXml(parser: XmlPullParser): ParseBarcodeScanResponse {
        // A new parser is made on each call, and parse errors propagate as the declared
        // IOException or XmlPullParserException.
        return ParseBarcodeScanResponseParser().parse(parser)
    }
}
