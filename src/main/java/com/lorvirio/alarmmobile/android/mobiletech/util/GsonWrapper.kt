/*
 * Holds one shared Gson instance and exposes only its JSON serialisation.
 */
package com.lorvirio.alarmmobile.android.mobiletech.util

import com.google.gson.Gson

object GsonWrapper {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)
}
