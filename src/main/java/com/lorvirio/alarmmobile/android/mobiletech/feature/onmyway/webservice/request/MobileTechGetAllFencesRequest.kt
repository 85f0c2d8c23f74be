/*
 * Builds the GetAllFences call, which needs only the device and credential values the base
 * geofence request takes. It is sent with this app's build config, and
 * MobileTechFencesResponse.Parser reads the reply.
 */
package com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.request

import com.lorvirio.alarmmobile.android.mobiletech.MobileTechBuildConfigHelper
import com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.response.MobileTechFencesResponse
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.geoservices.request.BaseGeoFenceRequest
import org.xmlpull.v1.XmlPullParser

/**
 * Asks the web services for the fences of this device.
 */
class MobileTechGetAllFencesRequest(deviceUid: String, haiku: String, password: String?) :
    BaseGeoFenceRequest<MobileTechFencesResponse>(deviceUid, haiku, password) {

    override val action: String
        get() = "GetAllFences"

    override val buildConfigHelper: BuildConfigHelper
        get() = MobileTechBuildConfigHelper.BUILD_CONFIG

    /**
     * A new Parser is made for each reply, so no parsing state is shared between requests.
     */
    override fun doParseXml(parser: XmlPullParser): MobileTechFencesResponse = MobileTechFencesResponse.Parser().parse(parser)
}
