/*
 * Builds one GeoFenceItem from the attributes of the current XML element, without advancing the
 * parser.
 */
package com.lorvirio.alarmmobile.geoservices.parser

import com.lorvirio.alarmmobile.core.webservice.parser.BaseParser
import com.lorvirio.alarmmobile.geoservices.response.GeoFenceItem

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

open class BaseGeoFenceItemParser
    : BaseParser<GeoFenceItem>() {

    @Throws(XmlPullParserException::class, IOException::class)
    override fun doParse(parser: XmlPullParser): GeoFenceItem {
        val item = GeoFenceItem()
        parseAttributes(item, parser)
        return item
    }

    override fun parseAttributes(response: GeoFenceItem, parser: XmlPullParser) {
        // Attributes are read with no namespace. Every one except fn is converted to a number, so
        // a missing or non-numeric value throws and the whole item fails.
        response.fenceId = parser.getAttributeValue(null, "fi").toLong()
        response.fenceName = parser.getAttributeValue(null, "fn")
        response.centerLatitude = parser.getAttributeValue(null, "clat").toDouble()
        response.centerLongitude = parser.getAttributeValue(null, "clong").toDouble()
        // Both radii must be whole meters, so a value such as "50.5" throws NumberFormatException.
        response.insideRadiusMeters = parser.getAttributeValue(null, "ir").toInt()
        response.outsideRadiusMeters = parser.getAttributeValue(null, "or").toInt()
        response.fenceType = parser.getAttributeValue(null, "ft").toInt()
    }
}
