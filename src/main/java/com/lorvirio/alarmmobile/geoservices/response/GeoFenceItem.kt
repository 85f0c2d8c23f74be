/*
 * Holds one geofence: an id, name, type, customer ids, a center point and two radii. It reads
 * these from a JSONObject and writes them back under the same keys, so the output of serialize()
 * can be passed back into the JSON constructor. isInside and isOutside measure a Location against
 * the center using different radii. equals compares every field, while hashing is refused.
 */
package com.lorvirio.alarmmobile.geoservices.response

import android.location.Location
import com.lorvirio.alarmmobile.core.util.BaseLogger
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * POJO for GeoFence item.
 */
class GeoFenceItem : Serializable {

    var fenceId: Long = 0

    var fenceName = ""

    var fenceType: Int = 0

    var customerId: Int = 0

    /**
     * Private with only a setter, so it is read only by serialize and equals. It is 0 when the
     * JSON has no such key.
     */
    private var customerRepId: Int = 0

    var centerLatitude: Double = 0.toDouble()

    var centerLongitude: Double = 0.toDouble()

    /**
     * Radius (in meters) that determines if the device is at/near the customer's
     * address.
     */
    var insideRadiusMeters: Int = 0

    /**
     * Radius (in meters) that determines if the device is away from the customer's
     * address. The location's accuracy is added to it when checking.
     */
    var outsideRadiusMeters: Int = 0

    constructor() {
        fenceName = ""
    }

    /**
     * Constructor for deserialization.
     *
     * @param jsonObject The serialized object data.
     */
    constructor(jsonObject: JSONObject) {
        fenceName = ""

        // Required keys use get* calls, which throw if the key is absent or the value can't be
        // converted. fenceType and customerRepId use optInt and fall back to 0. A failure stops
        // the assignments at that key, so later fields keep their defaults and the object is still
        // built.
        try {
            fenceId = jsonObject.getLong(FENCE_ID_KEY)
            fenceName = jsonObject.getString(FENCE_NAME_KEY)
            fenceType = jsonObject.optInt(FENCE_TYPE_KEY)
            customerId = jsonObject.getInt(CUSTOMER_ID_KEY)
            customerRepId = jsonObject.optInt(CUSTOMER_REP_ID_KEY)
            centerLatitude = jsonObject.getDouble(CENTER_LATITUDE_KEY)
            centerLongitude = jsonObject.getDouble(CENTER_LONGITUDE_KEY)
            insideRadiusMeters = jsonObject.getInt(INSIDE_RADIUS_METERS_KEY)
            outsideRadiusMeters = jsonObject.getInt(OUTSIDE_RADIUS_METERS_KEY)
        } catch (e: JSONException) {
            BaseLogger.e(e,
                "Failed to deserialize " + GeoFenceItem::class.java.simpleName + ": " + e.message)
        }

    }

    /**
     * Hashing is not supported for this mutable item.
     */
    override fun hashCode(): Int {
        // Using this item as a HashMap key or HashSet element therefore throws.
        throw UnsupportedOperationException()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is GeoFenceItem) {
            return false
        }

        // Coordinates are compared exactly, so two points that differ only by rounding are not
        // equal.
        return fenceId == other.fenceId && customerId == other.customerId && (customerRepId == other.customerRepId) && centerLatitude == other.centerLatitude && centerLongitude == other.centerLongitude && (insideRadiusMeters == other.insideRadiusMeters) && (outsideRadiusMeters == other.outsideRadiusMeters) && (fenceType == other.fenceType) && (fenceName == other.fenceName)
    }

    /**
     * Flag indicating whether this item defines the user's home or not.
     * @return true if this is a home GeoFenceItem; false otherwise
     */
    fun isHome(): Boolean {
        // A fenceType missing from the JSON reads as 0, so that item is not home.
        return fenceType == FENCE_TYPE_HOME
    }


    /**
     * Helper for serialization.
     *
     * @return The serialized object data.
     */
    fun serialize(): JSONObject {
        val json = JSONObject()

        // JSONObject.put rejects NaN or infinite doubles; on that failure the keys written so far
        // are still returned.
        try {
            json.put(FENCE_ID_KEY, fenceId)
            json.put(FENCE_NAME_KEY, fenceName)
            json.put(FENCE_TYPE_KEY, fenceType)
            json.put(CUSTOMER_ID_KEY, customerId)
            json.put(CUSTOMER_REP_ID_KEY, customerRepId)
            json.put(CENTER_LATITUDE_KEY, centerLatitude)
            json.put(CENTER_LONGITUDE_KEY, centerLongitude)
            json.put(INSIDE_RADIUS_METERS_KEY, insideRadiusMeters)
            json.put(OUTSIDE_RADIUS_METERS_KEY, outsideRadiusMeters)
        } catch (e: JSONException) {
            BaseLogger.e(e,
                "Failed to serialize " + GeoFenceItem::class.java.simpleName + ": " + e.message)
        }

        return json
    }

    fun setCustomerRepId(customerRepId: Int) {
        this.customerRepId = customerRepId
    }

    fun isInside(location: Location): Boolean {
        val distance = FloatArray(1)

        // distanceBetween writes the distance in meters into distance[0].
        Location.distanceBetween(centerLatitude, centerLongitude,
            location.latitude, location.longitude, distance)

        // The comparison is strict: with a 100 m radius, a point exactly 100 m away is not inside.
        return distance[0] < insideRadiusMeters
    }

    fun isOutside(location: Location): Boolean {
        val distance = FloatArray(1)

        // Accuracy widens the outer radius, so 200 m plus 30 m accuracy needs more than 230 m.
        // With an inside radius of 100 m, a point 150 m away is neither inside nor outside.
        val radius = outsideRadiusMeters + location.accuracy

        Location.distanceBetween(centerLatitude, centerLongitude,
            location.latitude, location.longitude, distance)

        return distance[0] > radius
    }

    companion object {

        /**
         * The JSON constructor and serialize share these keys, so renaming one stops stored items
         * from reading back.
         */
        private const val FENCE_ID_KEY = "fenceId"
        private const val FENCE_NAME_KEY = "fenceName"
        private const val FENCE_TYPE_KEY = "fenceType"
        private const val CUSTOMER_ID_KEY = "customerId"
        private const val CUSTOMER_REP_ID_KEY = "customerRepId"
        private const val CENTER_LATITUDE_KEY = "centerLatitude"
        private const val CENTER_LONGITUDE_KEY = "centerLongitude"
        private const val INSIDE_RADIUS_METERS_KEY = "insideRadiusMeters"
        private const val OUTSIDE_RADIUS_METERS_KEY = "outsideRadiusMeters"

        private const val FENCE_TYPE_HOME = 1
    }
}
