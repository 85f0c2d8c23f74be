package com.lorvirio.alarmmobile.crypto.pake

/**
 * Data class holding the algorithm names to use when creating the cryptographic values
 */
internal data class PakeCipherSuiteAlgorithms(
    val hashAlgorithm: String = "SHA-256",
    val hmacAlgorithm: String = "HmacSHA256",
    val pbkdfAlgorithm: String = "PBKDF2WithHmacSHA256"
)
