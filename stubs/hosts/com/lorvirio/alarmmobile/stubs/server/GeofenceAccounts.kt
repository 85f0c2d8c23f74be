// Stand-in: the geofencing part of the mobile web services (a server these machines lack). It keeps the fences of
// each device that a test seeds, answers a fence sync with them when the device's password matches (else with the
// failure rs), and records each fence crossing it accepts.
package com.lorvirio.alarmmobile.stubs.server

import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer.Companion.xml
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GeofenceAccounts {
    data class Fence(val id: Long, val name: String, val latitude: Double, val longitude: Double, val insideRadius: Int, val outsideRadius: Int, val type: Int)

    private class Account(val password: String, val fences: List<Fence>)

    private val accounts = ConcurrentHashMap<String, Account>()

    /** The crossings accepted, as posted. */
    val crossings = CopyOnWriteArrayList<Map<String, String>>()

    fun seed(deviceUid: String, password: String, fences: List<Fence>) {
        accounts[deviceUid] = Account(password, fences)
    }

    private fun account(form: Map<String, String>): Account? =
        accounts[form["DeviceUid"]]?.takeIf { it.password == form["Password"] && !form["Haiku"].isNullOrEmpty() }

    fun installOn(server: MobileWebServicesServer) = server
        .on("GetAllFences") { form ->
            val account = account(form) ?: return@on xml("<fsr rs=\"$AUTHENTICATION_FAILED\"/>")
            xml(account.fences.joinToString("", "<fsr rs=\"0\">", "</fsr>") {
                "<gf fi=\"${it.id}\" fn=\"${it.name}\" clat=\"${it.latitude}\" clong=\"${it.longitude}\" ir=\"${it.insideRadius}\" or=\"${it.outsideRadius}\" ft=\"${it.type}\"/>"
            })
        }
        .on("FenceCrossed") { form ->
            val account = account(form) ?: return@on xml("<fcr rs=\"$AUTHENTICATION_FAILED\"/>")
            if (account.fences.none { it.id.toString() == form["FenceId"] }) return@on xml("<fcr rs=\"$UNKNOWN_FENCE\"/>")
            crossings += form
            xml("<fcr rs=\"0\"/>")
        }

    companion object {
        const val AUTHENTICATION_FAILED = 1
        const val UNKNOWN_FENCE = 2
    }
}
