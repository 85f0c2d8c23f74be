package com.lorvirio.alarmmobile.geoservices.request

import com.lorvirio.alarmmobile.core.util.BaseDateUtils
import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse

import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

abstract class BaseFenceCrossedRequest<T : BaseGeoFenceResponse>(
        deviceUid: String,
        haiku: String,
        password: String?,
        private val fenceCrossingTime: Date,
        fenceCrossingTimestampKey: String
) : BaseGeoFenceRequest<T>(deviceUid, haiku, password) {

    companion object {
        private const val UTC = "UTC"
        private const val HOURS_BEFORE_OUTDATED = -24
    }

    init {
        // The crossing time is posted as a UTC timestamp under the key the subclass supplies.
        // The shared format is used under the lock that BaseDateUtils holds for it.
        val crossingTimestampUtc = synchronized(BaseDateUtils::class.java) {
            BaseDateUtils.GMT_DATE_FORMAT.apply {
                timeZone = TimeZone.getTimeZone(UTC)
            }.format(fenceCrossingTime)
        }
        setPostData(fenceCrossingTimestampKey, crossingTimestampUtc)
    }

    /**
     * Failed sends are postponed rather than dropped; canPostpone allows it.
     */
    override fun onFailure() = postpone()

    // A crossing older than 24 hours is considered outdated
    public override fun isOutdated(): Boolean {
        try {
            // Cutoff is now minus 24 hours: at 11:00 today, a crossing at 10:00 yesterday is
            // outdated, one at 12:00 yesterday is not.
            synchronized(BaseDateUtils::class.java) {
                BaseDateUtils.GMT_DATE_FORMAT.apply { timeZone = TimeZone.getTimeZone(UTC) }.calendar.apply { time = Date(); add(Calendar.HOUR, HOURS_BEFORE_OUTDATED) }.time
            }.let { cutOffDate ->
                return fenceCrossingTime.before(cutOffDate)
            }
        }
        catch (e: ParseException) {
            BaseLogger.pe(e, "Ignored malformed request=$this")
            return true
        }
    }

    override fun canPostpone() = true
}
