package com.lorvirio.alarmmobile.bluetooth.common.util.json

import com.squareup.moshi.Moshi

/**
 * Responsible for converting JSON to Kotlin Class model and vice-versa.
 * The same moshi instance should be used throughout the project because it holds
 * any adapters and its respective rules which were added for a particular Class type.
 */
object MoshiWrapper {

    /**
     * Retrieve the moshi instance
     *
     * @return is the same moshi instance rather than a new instance.
     */
    val moshi: Moshi = Moshi.Builder().build()
}
