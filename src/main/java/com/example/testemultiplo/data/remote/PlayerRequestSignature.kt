package com.example.testemultiplo.data.remote

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The signature the media API checks on a players request: HMAC-SHA256, as lowercase hex, of
 * "id:type:season:episode" with the key of the system property "app.media.signing.key".
 */
object PlayerRequestSignature {
    private const val DEFAULT_KEY = "media-signing-key"

    fun create(id: Int, type: String, season: Int, episode: Int): String {
        val key = System.getProperty("app.media.signing.key") ?: DEFAULT_KEY
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val digest = mac.doFinal("$id:$type:$season:$episode".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
