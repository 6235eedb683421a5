package dev.google.ytvclib.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The API's body encryption, also used for the config cache: AES-GCM under the SHA-256 of the key
 * text, sent as Base64 of a 12-byte nonce followed by the ciphertext and its tag. dec of anything
 * enc did not write with the same key throws.
 */
class C private constructor() {

    private val random = SecureRandom()

    fun enc(text: String, key: String): String {
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = cipher(Cipher.ENCRYPT_MODE, key, nonce)
        return Base64.encodeToString(nonce + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun dec(text: String, key: String): String {
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        require(bytes.size > NONCE_BYTES) { "not an encrypted text" }
        val cipher = cipher(Cipher.DECRYPT_MODE, key, bytes.copyOfRange(0, NONCE_BYTES))
        return String(cipher.doFinal(bytes, NONCE_BYTES, bytes.size - NONCE_BYTES), Charsets.UTF_8)
    }

    private fun cipher(mode: Int, key: String, nonce: ByteArray): Cipher {
        val secret = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, nonce))
        }
    }

    companion object {
        private const val NONCE_BYTES = 12

        @Volatile private var instance: C? = null

        fun getInstance(): C = instance ?: synchronized(this) { instance ?: C().also { instance = it } }
    }
}
