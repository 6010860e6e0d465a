/*
 * Plain immutable holder pairing a code string with a device secret string.
 */
package com.example.testemultiplo.auth

data class PairingRequest(
    val code: String,
    val deviceSecret: String
)
