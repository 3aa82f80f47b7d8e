/*
 * Turns a password into storable Base64 material and later checks a password against it. hash
 * draws a fresh salt and derives a key. verify decodes the stored hash and salt, derives again
 * with that salt and compares the results.
 */
package com.velreria.mediaserver.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Both values are Base64 text, so they can be stored in the state file.
 */
data class PasswordMaterial(
    val hash: String,
    val salt: String,
)

/**
 * PBKDF2 with a random salt per password; verify compares in constant time.
 */
object PasswordProtector {
    /**
     * Changing either constant changes every derived key, so material stored earlier would stop
     * verifying.
     */
    private const val ITERATIONS = 120_000
    private const val KEY_LENGTH_BITS = 256

    fun hash(password: String): PasswordMaterial {
        // Each call draws sixteen new random bytes, so hashing the same password twice gives
        // different material.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        return PasswordMaterial(encode(derive(password, salt)), encode(salt))
    }

    fun verify(password: String, material: PasswordMaterial): Boolean {
        // Malformed Base64 in the stored hash or salt gives false rather than an exception.
        val expected = runCatching { Base64.getDecoder().decode(material.hash) }.getOrNull() ?: return false
        val salt = runCatching { Base64.getDecoder().decode(material.salt) }.getOrNull() ?: return false
        return MessageDigest.isEqual(expected, derive(password, salt))
    }

    private fun derive(password: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the password characters, even when key derivation throws.
            spec.clearPassword()
        }
    }

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
