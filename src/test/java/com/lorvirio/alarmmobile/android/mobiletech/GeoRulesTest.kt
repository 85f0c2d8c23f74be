/*
 * Checks three geofencing rules in isolation: that a fence sync XML reply is parsed into fence
 * fields, that a crossing passes the activity gate only when a recognized activity is close in
 * time to the location fix, and that a fence-crossed request exposes its form fields and ages out.
 * Each test builds its inputs in memory. The location, activity and crossing helpers date their
 * timestamps back from the current clock, so the time windows are measured against real minutes
 * and hours.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.location.Location
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.request.MobileTechFenceCrossedRequest
import com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.response.MobileTechFencesResponse
import com.lorvirio.alarmmobile.geoservices.request.FenceCrossedRequestData
import com.lorvirio.alarmmobile.geoservices.util.ActivityTrackingHelper
import java.io.StringReader
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParserFactory

@RunWith(RobolectricTestRunner::class)
class GeoRulesTest {
    @Test
    fun fenceSyncXmlParsesEveryFenceAttribute() {
        val parser = XmlPullParserFactory.newInstance().newPullParser().apply {
            // The one gf element's seven attributes must land, in order, on the seven fields
            // listed below, so fi="7" becomes fenceId and or="80" becomes outsideRadiusMeters.
            setInput(StringReader("""<fsr rs="0"><gf fi="7" fn="Cabin" clat="1.5" clong="-2.25" ir="50" or="80" ft="3"/></fsr>"""))
        }
        val response = MobileTechFencesResponse.Parser().parse(parser)
        assertEquals(0, response.resultStatus)
        val fence = response.geoFencesList.single()
        // listOf<Any> compares boxed values, so the types must match as well: fenceId must be the
        // Long 7L, while the radii and type are Ints.
        assertEquals(listOf<Any>(7L, "Cabin", 1.5, -2.25, 50, 80, 3),
            listOf(fence.fenceId, fence.fenceName, fence.centerLatitude, fence.centerLongitude, fence.insideRadiusMeters, fence.outsideRadiusMeters, fence.fenceType))
    }

    /**
     * The fix time is set back by minutesAgo times 60,000 ms, so location(0) is now and a value of
     * 3 is 180,000 ms ago.
     */
    private fun location(minutesAgo: Long, provider: String = "fused") =
        Location(provider).apply { time = System.currentTimeMillis() - minutesAgo * 60_000 }

    private fun walking(minutesAgo: Long) =
        ActivityRecognitionResult(listOf(DetectedActivity(DetectedActivity.WALKING, 90)), System.currentTimeMillis() - minutesAgo * 60_000, 0)

    @Test
    fun activityGateWantsActivityWithinFourMinutesOfTheCrossing() {
        // Walking 3 minutes before the fix is inside the four-minute window. Walking 10 minutes
        // before is outside it, and no activity at all fails too.
        assertTrue(ActivityTrackingHelper.hasActivityOccurredWithinTimeBuffer(walking(3), location(0)))
        assertFalse(ActivityTrackingHelper.hasActivityOccurredWithinTimeBuffer(walking(10), location(0)))
        assertFalse(ActivityTrackingHelper.hasActivityOccurredWithinTimeBuffer(null, location(0)))
        // Checks may be turned off for mock locations only.
        assertTrue(ActivityTrackingHelper.hasActivityOccurredWithinTimeBuffer(null, location(0, "mlp"), false))
        // The same false flag on a "fused" fix still fails, so turning the checks off passes only
        // the "mlp" provider.
        assertFalse(ActivityTrackingHelper.hasActivityOccurredWithinTimeBuffer(null, location(0), false))
    }

    /**
     * The three ints come back as FenceId 5, FenceType 1 and Direction 0, followed by latitude,
     * longitude and accuracy. Only the first Date is set back by hoursAgo, so it is the date that
     * isOutdated judges.
     */
    private fun crossing(hoursAgo: Long) = MobileTechFenceCrossedRequest(
        "uid", "haiku", "secret",
        FenceCrossedRequestData(5, 1, 0, 1.0, 2.0, 3f, Date(System.currentTimeMillis() - hoursAgo * 3_600_000), Date())
    )

    @Test
    fun fenceCrossedRequestPostsItsDataAndExpiresAfterADay() {
        val request = crossing(1)
        // Each key is read through getPostData. The float accuracy 3f comes back as "3.0" and the
        // doubles as "1.0" and "2.0".
        assertEquals(listOf("FenceCrossed", "uid", "haiku", "secret", "5", "1", "0", "1.0", "2.0", "3.0"),
            listOf("Action", "DeviceUid", "Haiku", "Password", "FenceId", "FenceType", "Direction", "Latitude", "Longitude", "Accuracy").map { request.getPostData(it) })
        assertFalse(request.isOutdated())
        assertTrue(request.canPostpone())
        // A crossing 25 hours old is outdated and one 1 hour old is not. The exact 24-hour
        // boundary is not pinned down here.
        assertTrue(crossing(25).isOutdated())
    }
}
