package com.example.testemultiplo.data.model

/** A playable stream found by a provider or extractor. */
data class StreamSource(
    val providerName: String = "",
    val title: String = "",
    val url: String,
    val type: StreamType,
    val quality: String = "",
    val priority: Int = 0,
    val headers: Map<String, String> = emptyMap()
)
