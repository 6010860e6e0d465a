/*
 * Declares the serialized request body for consuming a pairing code: the JSON keys are p_code and
 * p_device_secret, and the Kotlin property p_secret is written under p_device_secret.
 */
package com.example.testemultiplo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConsumePairingCodeParams(
    @SerialName("p_code") val p_code: String,
    @SerialName("p_device_secret") val p_secret: String,
)
