package com.sellevia.app

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption of the synced wordbook: AES-GCM under a 256-bit key derived from the
 * session's encKey, with a random IV stored in front of the ciphertext.
 */
object Crypto {
    private const val IV_BYTES = 12
    private val random = SecureRandom()

    private fun key(encKey: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(encKey.toByteArray(Charsets.UTF_8)), "AES")

    fun encryptToB64(key: String, text: String): String {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(key), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    /** Throws when the key is wrong or the text was altered. */
    fun decryptFromB64(key: String, b64: String): String {
        val bytes = Base64.getDecoder().decode(b64)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(key), GCMParameterSpec(128, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }
}
