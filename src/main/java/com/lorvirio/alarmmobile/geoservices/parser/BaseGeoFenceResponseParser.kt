/*
 * Base for geofence response parsers. parseResponse walks from the current tag to its matching end
 * tag, takes the result status from the root element, and hands every other start tag to
 * parseInnerNode, which subclasses override to fill their own fields.
 */
package com.lorvirio.alarmmobile.geoservices.parser

import com.lorvirio.alarmmobile.core.webservice.parser.BaseParser
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParser.END_TAG
import org.xmlpull.v1.XmlPullParser.START_TAG
import org.xmlpull.v1.XmlPullParserException

abstract class BaseGeoFenceResponseParser<T : BaseGeoFenceResponse>
    : BaseParser<T>() {

    // Walks the tags until the end tag at the starting depth; the root node carries the attributes
    @Throws(IOException::class, XmlPullParserException::class)
    protected fun parseResponse(rootName: String, response: T, parser: XmlPullParser) {
        // Records the depth of the starting element. The loop returns only on an end tag back at
        // this depth, so end tags of nested elements are passed over.
        val depth = parser.depth
        while (true) {
            when (parser.eventType) {
                START_TAG -> {
                    val nodeName = parser.name
                    if (nodeName == rootName) {
                        parseAttributes(response, parser)
                    }
                    else {
                        parseInnerNode(nodeName, response, parser)
                    }
                }
                END_TAG -> {
                    if (parser.depth == depth) return
                }
            }
            // nextTag skips whitespace-only text but throws if other text appears between tags.
            parser.nextTag()
        }
    }

    override fun parseAttributes(response: T, parser: XmlPullParser) {
        response.resultStatus = parser.getAttributeValue(null, "rs").toInt()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    protected open fun parseInnerNode(name: String, response: T, parser: XmlPullParser) {}
}
