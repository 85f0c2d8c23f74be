package com.lorvirio.alarmmobile.crypto.pake

/**
 * Interface describing the cipher suite needed during PAKE authentication.
 */
interface PakeCipherSuite {

    /**
     * Returns the size in bytes of the hash digest
     */
    fun getDigestSizeBytes(): Int

    /**
     * Returns the size in bytes of the symmetric key
     */
    fun getSymmetricKeySizeBytes(): Int

    /**
     * Method to execute the hash function on the given data
     *
     * @param data to be digested
     * @return ByteArray containing the digest of the data
     */
    fun cryptoHash(data: ByteArray): ByteArray?

    /**
     * Method to obtain an HMAC given a key and a message
     * @param key
     *      Key used for the HMAC
     * @param message
     *      Data to digest using the HMAC and key
     * @return ByteArray containing the HMAC
     */
    fun cryptoHmac(key: ByteArray, message: ByteArray): ByteArray?

    /**
     * Method to execute the random function to generate cryptographically secure random numbers
     *
     * @param byteArrayToFill containing the bytes to be replaced with random data
     */
    fun cryptoRandom(byteArrayToFill: ByteArray)

    /**
     * Derive key of length keyLengthBits from the given password and salt
     * @param password
     *  Password to be converted into a key
     * @param salt
     *  Salt that guarantees the generated key's uniqueness
     * @param iterationCount
     *  Number of iterations used to generate a partial key
     * @param keyLengthBits Size of the resulting key in bits
     */
    fun cryptoPBKDF(password: String, salt: ByteArray, iterationCount: Int, keyLengthBits: Int): ByteArray?

    /**
     * Derive key of size outputLengthBytes from the given key salt, and info
     *
     * @param key Key used to derive
     * @param salt Salt that guarantees the generated key's uniqueness
     * @param info Context information
     * @param outputLengthBytes size of the resulting keys
     * @return derived keys
     */
    fun cryptoKDF(key: ByteArray, salt: ByteArray?, info: ByteArray?, outputLengthBytes: Int): ByteArray?
}
