package com.example.testemultiplo.data.model

/** One source of a channel or game: the provider that resolves it and its URL (or slug). */
data class ChannelProvider(
    val provider: String,
    val url: String
)

data class ChannelResponse(
    val channelName: String,
    val providers: List<ChannelProvider>
)
