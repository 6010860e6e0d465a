/*
 * Serializable payload pairing a status string with a Long timestamp.
 */
package com.example.testemultiplo.auth

import kotlinx.serialization.Serializable

@Serializable
data class NetworkTimeResponse(
    val status: String,
    val timestamp: Long
)
