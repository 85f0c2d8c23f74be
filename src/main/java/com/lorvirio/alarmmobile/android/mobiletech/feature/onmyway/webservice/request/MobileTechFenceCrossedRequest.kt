/*
 * Builds the FenceCrossed web-service call for one crossing. The constructor hands the crossing
 * time to the base request under "CrossingTimeUtc" and then adds the fence and location fields as
 * post data. The base request sends it with this app's build config, and doParseXml turns the
 * reply into a plain BaseGeoFenceResponse.
 */
package com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.request

import com.lorvirio.alarmmobile.android.mobiletech.MobileTechBuildConfigHelper
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.geoservices.parser.BaseGeoFenceResponseParser
import com.lorvirio.alarmmobile.geoservices.request.BaseFenceCrossedRequest
import com.lorvirio.alarmmobile.geoservices.request.FenceCrossedRequestData
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse
import org.xmlpull.v1.XmlPullParser

/**
 * Tells the web services that the device crossed a fence; the answer is `<fcr rs=".."/>`.
 */
class MobileTechFenceCrossedRequest(deviceUid: String, haiku: String, password: String?, data: FenceCrossedRequestData) :
    BaseFenceCrossedRequest<BaseGeoFenceResponse>(deviceUid, haiku, password, data.crossingTime, "CrossingTimeUtc") {

    /**
     * Every value is posted as its toString() text, so the numbers go out in Kotlin's default
     * formatting, for example a latitude of 45.5 as "45.5".
     */
    init {
        setPostData("FenceId", data.fenceId.toString())
        setPostData("FenceType", data.fenceType.toString())
        setPostData("Direction", data.direction.toString())
        setPostData("Latitude", data.latitudeAtCrossing.toString())
        setPostData("Longitude", data.longitudeAtCrossing.toString())
        setPostData("Accuracy", data.locationPrecisionAtCrossingMeters.toString())
    }

    override val action: String
        get() = "FenceCrossed"

    override val buildConfigHelper: BuildConfigHelper
        get() = MobileTechBuildConfigHelper.BUILD_CONFIG

    /**
     * The parser is an anonymous object, since this reply has no children to collect; it only
     * reads the "fcr" element's own fields into a fresh response.
     */
    override fun doParseXml(parser: XmlPullParser): BaseGeoFenceResponse =
        object : BaseGeoFenceResponseParser<BaseGeoFenceResponse>() {
            override fun doParse(parser: XmlPullParser) = BaseGeoFenceResponse().also { parseResponse("fcr", it, parser) }
        }.parse(parser)
}
