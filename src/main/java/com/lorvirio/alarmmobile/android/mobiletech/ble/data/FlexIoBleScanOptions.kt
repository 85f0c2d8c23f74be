package com.lorvirio.alarmmobile.android.mobiletech.ble.data

import android.bluetooth.le.ScanSettings
import org.json.JSONObject

/**
 * This class represents FlexIoBleScanOptions with attributes needed for Scan settings.
 */
data class FlexIoBleScanOptions(

    /** Manufacturer ID. */
    val manufacturerId: Int,

    /** JavaScript method name that receives the scan result. */
    var javascriptReturnMethodName: String,

    /** Dynamic Template Id to be replaced from the payload. */
    val replaceToken: String
) {

    // The following internal property is not part of the FlexIo model.
    /** The BLE scan settings builder. */
    var builder: ScanSettings.Builder = ScanSettings.Builder()

    /**
     * These constants are the JSON keys that newInstance reads, so renaming one breaks parsing of
     * incoming options. The builder field is never read from JSON; every instance starts with a
     * fresh ScanSettings.Builder.
     */
    companion object {

        /** Field name: MANUFACTURER_ID. */
        const val MANUFACTURER_ID = "manufacturerId"

        /** Field name: JAVASCRIPT_RETURN_METHOD_NAME. */
        const val JAVASCRIPT_RETURN_METHOD_NAME = "javascriptReturnMethodName"

        /** Field Name: REPLACE_TEMPLATE */
        const val REPLACE_TEMPLATE = "replaceToken"

        /**
         * Factory method, building this object from deserialized json.
         */
        fun newInstance(data: JSONObject): FlexIoBleScanOptions {
            // Missing or mistyped fields never throw here: optInt falls back to 0 and optString to
            // its default, so a sparse payload still builds an object.
            return FlexIoBleScanOptions(
                manufacturerId = data.optInt(MANUFACTURER_ID),
                javascriptReturnMethodName = data.optString(JAVASCRIPT_RETURN_METHOD_NAME),
                replaceToken = data.optString(REPLACE_TEMPLATE)
                )
        }
    }

}
