/*
 * Serializable pair of access and refresh token strings with snake_case property names.
 */
package com.example.testemultiplo.auth

import kotlinx.serialization.Serializable

@Serializable
data class SessionBundle(
    val access_token: String,
    val refresh_token: String
)
