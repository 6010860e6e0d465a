package com.example.testemultiplo.data.providers

import com.example.testemultiplo.data.model.StreamSource

/**
 * Each implementation turns one identifier into zero or more playable sources.
 */
interface StreamProvider {

    /**
     * Name of the provider
     */
    val name: String

    /**
     * Extract stream sources for a given content ID
     */
    suspend fun getSources(movieId: String): List<StreamSource>
}
