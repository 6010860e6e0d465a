/*
 * Builds HTTP request header maps for stream playback. buildDefault supplies a fixed browser-like
 * User-Agent and Accept headers, and adds Referer and Origin (derived by getOrigin) when a referer
 * is given. The HLS, MP4 and DASH builders delegate to it, and the MP4 one adds an open-ended
 * Range. buildForMixDrop builds its own fixed map instead.
 */
package com.example.testemultiplo.data.utils

import android.net.Uri

object HeaderBuilder {
    
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/137.0.0.0 Mobile Safari/537.36"
    
    fun getOrigin(url: String): String {
        return try {
            val uri = Uri.parse(url)
            "${uri.scheme}://${uri.host}"
        } catch (e: Exception) {
            url
        }
    }
    
    fun buildDefault(streamUrl: String, refererUrl: String? = null): Map<String, String> {
        val headers = mutableMapOf(
            "User-Agent" to USER_AGENT,
            "Accept" to "*/*",
            "Accept-Language" to "en-US,en;q=0.9"
        )
        refererUrl?.let {
            headers["Referer"] = it
            headers["Origin"] = getOrigin(it)
        }
        return headers
    }
    
    fun buildForMixDrop(streamUrl: String): Map<String, String> {
        val uri = Uri.parse(streamUrl)
        val origin = "${uri.scheme}://${uri.host}"
        return mapOf(
            "Referer" to "https://m1xdrop.bz/",
            "Origin" to origin,
            "User-Agent" to USER_AGENT,
            "Accept" to "*/*",
            "Accept-Language" to "en-US,en;q=0.9",
            "Sec-Fetch-Dest" to "video",
            "Sec-Fetch-Mode" to "cors",
            "Sec-Fetch-Site" to "cross-site",
            "Range" to "bytes=0-"
        )
    }
    
    fun buildForHls(streamUrl: String, refererUrl: String): Map<String, String> {
        return buildDefault(streamUrl, refererUrl)
    }
    
    fun buildForMp4(streamUrl: String, refererUrl: String): Map<String, String> {
        return buildDefault(streamUrl, refererUrl) + mapOf("Range" to "bytes=0-")
    }
    
    fun buildForDash(streamUrl: String, refererUrl: String): Map<String, String> {
        return buildDefault(streamUrl, refererUrl)
    }
}
