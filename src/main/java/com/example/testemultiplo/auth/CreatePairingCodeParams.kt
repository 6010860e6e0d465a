/*
 * Declares the serialized request body for creating a pairing code, mapping code to p_code and
 * deviceSecretHash to p_device_secret_hash in JSON.
 */
package com.example.testemultiplo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CreatePairingCodeParams(
    @SerialName("p_code") val code: String,
    @SerialName("p_device_secret_hash") val deviceSecretHash: String,
)
