/*
 * Stores the LocationAdapter state in a private SharedPreferences file, using the put, get and
 * remove helpers of BasePreferencesAdapter. Each of the three geofence lists is kept under its own
 * key as a JSON array string. The array is built from GeoFenceItem.serialize() and read back with
 * the GeoFenceItem(JSONObject) constructor. Saving a null or empty list removes the key instead of
 * storing an empty array. The last location is kept as a JSON object with five fields. When stored
 * JSON cannot be parsed (JSONException), reads log the error and fall back to an empty or partial
 * list, or to a default Location.
 */
package com.lorvirio.alarmmobile.geoservices.database

import android.content.Context
import android.location.Location

import com.lorvirio.alarmmobile.core.database.BasePreferencesAdapter
import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.geoservices.response.GeoFenceItem

import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocationPreferencesAdapter(context: Context) :
    BasePreferencesAdapter(
        context.getSharedPreferences(
            LOCATION_PREFERENCE_KEY,
            Context.MODE_PRIVATE
        )
    ),
    LocationAdapter {

    override fun saveGeoFencesAdded(added: Boolean) {
        putBoolean(GEOFENCES_ADDED_KEY, added)
    }

    override fun getGeoFencesAdded(): Boolean {
        return getBoolean(GEOFENCES_ADDED_KEY, false)
    }

    override fun clearGeoFencesAdded() {
        remove(GEOFENCES_ADDED_KEY)
    }

    override fun getGeoFences(): List<GeoFenceItem> {
        // An empty default means "nothing stored"; deserializeGeofenceString turns it into an
        // empty list.
        val serializedGeofences = getString(GEOFENCES_LIST_KEY, "")
        return deserializeGeofenceString(serializedGeofences)
    }

    override fun saveGeoFences(geofences: List<GeoFenceItem>?) {
        // For null or empty input the key is removed, so a later read returns an empty list
        // without parsing anything.
        if (!geofences.isNullOrEmpty()) {
            putString(GEOFENCES_LIST_KEY, serializeGeofenceList(geofences))
        } else {
            clearGeoFences()
        }
    }

    override fun clearGeoFences() {
        remove(GEOFENCES_LIST_KEY)
    }

    override fun getOutGeoFences(): List<GeoFenceItem> {
        return deserializeGeofenceString(getString(OUT_GEOFENCES_LIST_KEY, ""))
    }

    override fun saveOutGeoFences(geofences: List<GeoFenceItem>?) {
        if (!geofences.isNullOrEmpty()) {
            putString(OUT_GEOFENCES_LIST_KEY, serializeGeofenceList(geofences))
        } else {
            clearOutGeoFences()
        }
    }

    override fun clearOutGeoFences() {
        remove(OUT_GEOFENCES_LIST_KEY)
    }

    override fun getInGeoFences(): List<GeoFenceItem> {
        return deserializeGeofenceString(getString(IN_GEOFENCES_LIST_KEY, ""))
    }

    override fun saveInGeoFences(geofences: List<GeoFenceItem>?) {
        if (!geofences.isNullOrEmpty()) {
            putString(IN_GEOFENCES_LIST_KEY, serializeGeofenceList(geofences))
        } else {
            clearInGeoFences()
        }
    }

    override fun clearInGeoFences() {
        remove(IN_GEOFENCES_LIST_KEY)
    }

    /**
     * The fallback Location has the provider "network" and the current time, with no coordinates
     * or accuracy set. It is returned when nothing is saved or parsing fails.
     */
    override fun getLastLocation(): Location {
        val lastLocation = Location("network")
        lastLocation.time = Date().time //Set it to the current time
        // An empty string means no location was ever saved, so parsing is skipped and the fallback
        // is returned.
        return getString(LAST_KNOWN_LOCATION_KEY, "")!!
            .takeIf {
                it.isNotEmpty()
            }
            ?.let {
                // Fields are assigned one by one. If a key is missing, the exception stops part
                // way and earlier fields stay set. For example, if provider and latitude are
                // present but longitude is missing, the result has the stored latitude and the
                // current time.
                try {
                    JSONObject(it)
                        .also { json ->
                            lastLocation.provider = json.getString(PROVIDER_JSON_KEY)
                            lastLocation.latitude = json.getDouble(LATITUDE_JSON_KEY)
                            lastLocation.longitude = json.getDouble(LONGITUDE_JSON_KEY)
                            // Accuracy is stored as a double and narrowed back to a Float here.
                            lastLocation.accuracy = json.getDouble(ACCURACY_JSON_KEY).toFloat()
                            // The saved time replaces the current time set on the fallback above.
                            lastLocation.time = json.getLong(TIME_JSON_KEY)
                        }

                    lastLocation
                } catch (e: JSONException) {
                    BaseLogger.pd("Error parsing last known location: $e")
                    lastLocation
                }
            } ?: lastLocation
    }

    override fun saveLastLocation(lastLocation: Location) {
        // The keys must match those read in getLastLocation. org.json's put rejects NaN or
        // infinite doubles with JSONException; the fields added before the failure are still saved
        // below.
        val json = JSONObject()
            .apply {
                try {
                    put(PROVIDER_JSON_KEY, lastLocation.provider)
                    put(LATITUDE_JSON_KEY, lastLocation.latitude)
                    put(LONGITUDE_JSON_KEY, lastLocation.longitude)
                    put(ACCURACY_JSON_KEY, lastLocation.accuracy.toDouble())
                    put(TIME_JSON_KEY, lastLocation.time)
                } catch (e: JSONException) {
                    BaseLogger.pd("Error saving last known location: $e")
                }
            }
        putString(LAST_KNOWN_LOCATION_KEY, json.toString())
    }

    private fun serializeGeofenceList(list: List<GeoFenceItem>): String {
        val array = JSONArray()
        list.forEach {
            array.put(it.serialize())
        }
        return array.toString()
    }

    private fun deserializeGeofenceString(serializedGeofences: String?): List<GeoFenceItem> {
        val list: MutableList<GeoFenceItem> = arrayListOf()
        // Null or empty input skips parsing and returns an empty list.
        if (serializedGeofences?.isNotEmpty() == true) {
            try {
                // If an element is not a JSON object, the catch keeps the items already added. For
                // example, a bad third element yields a list of two.
                val array = JSONArray(serializedGeofences)
                for (i in 0 until array.length()) {
                    val jsonObject = array.getJSONObject(i)
                    list.add(GeoFenceItem(jsonObject))
                }
            } catch (e: JSONException) {
                BaseLogger.pd("Error parsing geofences: $e")
            }
        }
        return list
    }

    companion object {

        /**
         * Name of the SharedPreferences file that holds all keys below.
         */
        private const val LOCATION_PREFERENCE_KEY = "LOCATION_PREFERENCE_KEY"
        private const val GEOFENCES_ADDED_KEY = "GEOFENCES_ADDED_KEY"
        private const val GEOFENCES_LIST_KEY = "GEOFENCES_LIST_KEY"
        private const val OUT_GEOFENCES_LIST_KEY = "OUT_GEOFENCES_LIST_KEY"
        private const val IN_GEOFENCES_LIST_KEY = "IN_GEOFENCES_LIST_KEY"
        private const val LAST_KNOWN_LOCATION_KEY = "LAST_KNOWN_LOCATION_KEY"

        /**
         * Field names inside the stored last-location JSON object, shared by saveLastLocation and
         * getLastLocation.
         */
        private const val PROVIDER_JSON_KEY = "Provider"
        private const val LATITUDE_JSON_KEY = "Latitude"
        private const val LONGITUDE_JSON_KEY = "Longitude"
        private const val ACCURACY_JSON_KEY = "Accuracy"
        private const val TIME_JSON_KEY = "Time"
    }
}
