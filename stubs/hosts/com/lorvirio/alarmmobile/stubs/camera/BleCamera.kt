// Stand-in: a BLE video camera (a device these machines lack), a peripheral played through Robolectric's Bluetooth
// shadows. It advertises manufacturer id 1729 with 00 00 and its Wi-Fi MAC, exposes the camera's GATT services and
// answers from what it is sent: firmware params for its version, its BLE token, the SPAKE2+ verifier side
// (CameraSpake2Verifier) and, once authenticated, AES-GCM frames; without authentication, its RSA key and the
// decryption of the password it receives. It connects to a network only when the SSID and password match one it knows.
package com.lorvirio.alarmmobile.stubs.camera

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.util.encoders.Hex
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class BleCamera(
    private val adapter: BluetoothAdapter,
    val bleAddress: String,
    val wifiMac: String,
    val name: String,
    private val gattVersion: String,
    private val blePassword: String,
    private val bleToken: String,
    private val networks: Map<String, String>,
    private val attemptOnly: Set<String> = emptySet(),
) {
    private val auth = gattVersion.substringBefore('.').toInt() >= 2
    private val verifier = CameraSpake2Verifier(blePassword)
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val chars = HashMap<UUID, BluetoothGattCharacteristic>()
    private lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback
    private var initiatorSessionId = ByteArray(2)
    private var sessionKey: ByteArray? = null
    private var counter = 0L
    private val pendingChunks = ArrayDeque<String>()

    /** The password the camera last decrypted from an RSA-encrypted payload. */
    var receivedPassword: String? = null
        private set

    /** Starts advertising; the app hears it when it scans. */
    fun advertise() {
        val mac = Hex.decode(wifiMac)
        val data = byteArrayOf(11, 0xFF.toByte(), 0xC1.toByte(), 0x06, 0, 0) + mac
        // Nothing here limits the record's size, unlike a real legacy advertisement, which holds
        // at most 31 bytes: with the 12 bytes of the manufacturer block and the name's own 2-byte
        // header, a name longer than 17 bytes would not fit.
        val local = name.toByteArray().let { byteArrayOf((it.size + 1).toByte(), 0x09) + it }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(adapter.getRemoteDevice(bleAddress), ScanRecord.parseFromBytes(data + local), -50, System.nanoTime())
        )
        shadowOf(adapter.getRemoteDevice(bleAddress)).setGattConnectionInterceptor(::accept)
    }

    private fun service(id: String, vararg characteristics: String) = BluetoothGattService(UUID.fromString(id), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for (c in characteristics) {
            val properties = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
            val characteristic = BluetoothGattCharacteristic(UUID.fromString(c), properties, 0).apply {
                value = ByteArray(0)
                addDescriptor(BluetoothGattDescriptor(CCCD, 0))
            }
            chars[characteristic.uuid] = characteristic
            addCharacteristic(characteristic)
        }
    }

    private fun accept(connection: BluetoothGatt) {
        gatt = connection
        val shadow = shadowOf(connection)
        listOf(
            service(AUTH_SERVICE, RSA_KEY, BLE_TOKEN, MOBILE_PARAMS, FIRMWARE_PARAMS, PAKE_1, PAKE_2, PAKE_3, PAKE_FINISHED),
            service(CONNECT_SERVICE, CONNECT_RESULT, CONNECT_STATUS, CONNECT_PAYLOAD),
            service(SCAN_SERVICE, SCAN, SCAN_RESULT, SCAN_STATUS, SCAN_CHUNK_COUNT),
        ).forEach(shadow::addDiscoverableService)
        chars.values.forEach(shadow::allowCharacteristicNotification)
        set(BLE_TOKEN, JSONObject().put("bleDeviceToken", bleToken).toString().toByteArray())
        set(RSA_KEY, ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(rsa.public.encoded) + "\n-----END PUBLIC KEY-----").toByteArray())
        if (!auth) set(FIRMWARE_PARAMS, JSONObject().put("gattVersion", gattVersion).toString().toByteArray())
        Handler(Looper.getMainLooper()).post {
            app = shadow.gattCallback
            shadow.setGattCallback(Relay())
            shadowOf(connection.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
    }

    private fun set(id: String, value: ByteArray) {
        chars.getValue(UUID.fromString(id)).value = value
    }

    /**
     * The value reaches the app's callback at once, from inside the write callback that led to it,
     * whether or not the app has written the CCCD descriptor. Over a real link, a peripheral
     * notifies only after the client enables notifications in that descriptor, and Android
     * delivers the notification later as a separate callback.
     */
    private fun notify(id: String, value: ByteArray) = app.onCharacteristicChanged(gatt, chars.getValue(UUID.fromString(id)), value)

    /** Passes the app's GATT traffic on, then lets the camera act on what was written or read. */
    private inner class Relay : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(gatt, characteristic, value)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            app.onCharacteristicRead(gatt, characteristic, value, status)
            if (characteristic.uuid == UUID.fromString(SCAN_RESULT)) nextChunk()
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            written(characteristic.uuid.toString(), shadowOf(gatt).latestWrittenBytes)
        }
    }

    private fun written(id: String, bytes: ByteArray) {
        when (id) {
            MOBILE_PARAMS -> if (auth) firmwareParams(JSONObject(String(bytes)))
            PAKE_1 -> {
                val (pB, cB) = verifier.pake2(Hex.decode(JSONObject(String(bytes)).getString("pA")))
                notify(PAKE_2, JSONObject().put("pB", Hex.toHexString(pB)).put("cB", Hex.toHexString(cB)).toString().toByteArray())
            }
            PAKE_3 -> {
                val confirmed = verifier.confirm(Hex.decode(JSONObject(String(bytes)).getString("cA")))
                if (confirmed) sessionKey = verifier.sessionKey()
                notify(PAKE_FINISHED, JSONObject().put("successStatus", confirmed).toString().toByteArray())
            }
            SCAN -> if (open(bytes)?.firstOrNull() == 1.toByte()) scanNetworks()
            CONNECT_PAYLOAD -> open(bytes)?.let { connect(JSONObject(String(it))) }
        }
    }

    private fun firmwareParams(mobile: JSONObject) {
        initiatorSessionId = byteArrayOf((mobile.getInt("initiatorSessionId") shr 8).toByte(), mobile.getInt("initiatorSessionId").toByte())
        val request = Hex.decode(mobile.getString("initiatorRandom")) + initiatorSessionId +
            byteArrayOf(0, mobile.getInt("passcodeId").toByte()) + byteArrayOf(if (mobile.getBoolean("hasPBKDFParameters")) 1 else 0)
        verifier.pbkdfParamsResponse(request)
        set(FIRMWARE_PARAMS, JSONObject()
            .put("initiatorRandom", mobile.getString("initiatorRandom"))
            .put("responderRandom", Hex.toHexString(verifier.responderRandom))
            .put("responderSessionId", verifier.responderSessionId)
            .put("pbkdfParameters", JSONObject().put("salt", Hex.toHexString(verifier.salt)).put("iterations", verifier.iterations))
            .put("gattVersion", gattVersion)
            .toString().toByteArray())
    }

    private fun scanNetworks() {
        val list = JSONArray(networks.keys.sorted() + attemptOnly.sorted()).toString()
        pendingChunks.clear()
        pendingChunks.addAll(list.chunked((list.length + 1) / 2))
        nextChunk()
        notify(SCAN_STATUS, seal(byteArrayOf(FINISHED)))
    }

    private fun nextChunk() {
        set(SCAN_CHUNK_COUNT, seal(byteArrayOf(pendingChunks.size.toByte())))
        pendingChunks.removeFirstOrNull()?.let { set(SCAN_RESULT, seal(it.toByteArray())) }
    }

    private fun connect(payload: JSONObject) {
        val ssid = payload.getString("SSID")
        val password = if (payload.getBoolean("keyEncrypted")) {
            String(Cipher.getInstance("RSA/None/PKCS1Padding", BouncyCastleProvider()).run {
                init(Cipher.DECRYPT_MODE, rsa.private)
                doFinal(Base64.getDecoder().decode(payload.getString("key")))
            })
        } else {
            payload.getString("key")
        }
        receivedPassword = password
        val result = when {
            ssid in attemptOnly -> CONNECTION_ATTEMPTED
            networks[ssid] == password -> WIFI_CONNECTED
            else -> FAILED_CONNECTION
        }
        set(CONNECT_RESULT, seal(byteArrayOf(result)))
        notify(CONNECT_STATUS, seal(byteArrayOf(FINISHED)))
    }

    private fun iv(counterBytes: ByteArray) =
        counterBytes + initiatorSessionId + byteArrayOf((verifier.responderSessionId shr 8).toByte(), verifier.responderSessionId.toByte())

    private fun gcm(mode: Int, counterBytes: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(sessionKey, "AES"), GCMParameterSpec(128, iv(counterBytes)))
        updateAAD(Hex.decode(wifiMac))
    }

    /** A frame from the camera: its counter, with the top bit set, then the AES-GCM ciphertext. */
    private fun seal(plain: ByteArray): ByteArray {
        if (!auth) return plain
        val counterBytes = ByteArray(8) { ((counter or Long.MIN_VALUE) shr (56 - 8 * it)).toByte() }
        counter++
        return counterBytes + gcm(Cipher.ENCRYPT_MODE, counterBytes).doFinal(plain)
    }

    /** What the app sent, decrypted when the session is encrypted; null for a frame that does not open. */
    private fun open(frame: ByteArray): ByteArray? {
        if (!auth) return frame
        if (sessionKey == null || frame.size <= 8) return null
        return runCatching { gcm(Cipher.DECRYPT_MODE, frame.copyOfRange(0, 8)).doFinal(frame.copyOfRange(8, frame.size)) }.getOrNull()
    }

    private companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val FINISHED: Byte = 2
        const val FAILED_CONNECTION: Byte = 5
        const val WIFI_CONNECTED: Byte = 6
        const val CONNECTION_ATTEMPTED: Byte = 9

        const val AUTH_SERVICE = "70271b5d-9a24-431c-9d57-b4d8178be632"
        const val RSA_KEY = "71259ab4-a10a-4864-bc19-c747a42776a8"
        const val BLE_TOKEN = "86ec1df6-de9d-4902-9c30-82a667866c0c"
        const val MOBILE_PARAMS = "8e851dcf-e997-4eaf-a207-d03e1d26d316"
        const val FIRMWARE_PARAMS = "3672a718-bee9-412d-905e-90e8e36a0998"
        const val PAKE_FINISHED = "8d8ac044-7c6a-43fb-987f-9d9346fd6ce8"
        const val CONNECT_SERVICE = "49ed65c8-0650-440c-9305-f1928add75cc"
        const val CONNECT_RESULT = "168a4a58-2116-4aed-83f3-72414a68fd8b"
        const val CONNECT_STATUS = "a4626073-5598-42d8-969e-383a3f88246c"
        const val CONNECT_PAYLOAD = "af0b0ce4-c523-4388-84ec-a78c84c4d60d"
        const val SCAN_SERVICE = "e9e2ece3-f02a-4deb-ba95-5f0b0f91c244"
        const val SCAN = "761c22f1-5957-49ea-905b-229a664333f4"
        const val SCAN_RESULT = "9e0498e5-e9c3-45d4-a6d9-c11d257eea3e"
        const val SCAN_STATUS = "effea5ca-736f-11ee-b962-0242ac120002"
        const val SCAN_CHUNK_COUNT = "effea5ca-abcd-11ee-b962-0242ac120002"
        const val PAKE_1 = "9c5e38c1-7a36-4a70-9196-a92b1dbc409a"
        const val PAKE_2 = "64548e48-b917-4a30-9dd9-34f702a55431"
        const val PAKE_3 = "1d64908b-bdf9-4d25-9f08-8e4d1b2eea67"
    }
}
