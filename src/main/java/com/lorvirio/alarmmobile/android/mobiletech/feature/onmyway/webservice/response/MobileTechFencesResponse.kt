/*
 * Reads the fence list reply. Parser reads the "fsr" element's own fields through the base parser,
 * which calls parseInnerNode for each child node; each "gf" child becomes one fence item in
 * geoFencesList.
 */
package com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.response

import com.lorvirio.alarmmobile.geoservices.parser.BaseGeoFenceItemParser
import com.lorvirio.alarmmobile.geoservices.parser.BaseGeoFenceResponseParser
import com.lorvirio.alarmmobile.geoservices.response.FenceSyncResponse
import org.xmlpull.v1.XmlPullParser

/**
 * The device's fences: `<fsr rs=".."><gf fi=".." fn=".." clat=".." clong=".." ir=".." or=".." ft=".."/>..</fsr>`.
 */
class MobileTechFencesResponse : FenceSyncResponse() {

    class Parser : BaseGeoFenceResponseParser<MobileTechFencesResponse>() {
        override fun doParse(parser: XmlPullParser): MobileTechFencesResponse =
            MobileTechFencesResponse().also { parseResponse("fsr", it, parser) }

        /**
         * Children with other names are skipped. Because geoFencesList is a read-only List, +=
         * builds a new list holding the old items plus the new one and assigns it back.
         */
        override fun parseInnerNode(name: String, response: MobileTechFencesResponse, parser: XmlPullParser) {
            if (name == "gf") response.geoFencesList += BaseGeoFenceItemParser().parse(parser)
        }
    }
}
