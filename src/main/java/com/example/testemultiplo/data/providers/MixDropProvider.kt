/*
 * Builds a new MixDropExtractor for every request and returns its list unchanged, logging only the
 * count. It neither switches dispatcher nor catches exceptions, so extractor failures reach the
 * caller.
 */
package com.example.testemultiplo.data.providers

import android.content.Context
import com.example.testemultiplo.data.extractors.MixDropExtractor
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.util.DebugLog

/**
 * Provider que extrai streams do MixDrop.
 */
class MixDropProvider(private val context: Context) : StreamProvider {

    override val name = "MixDrop"

    override suspend fun getSources(movieId: String): List<StreamSource> {
        DebugLog.d("MIXDROP", "EXTRACTING FROM: $movieId")
        
        val extractor = MixDropExtractor(context)
        val sources = extractor.extract(movieId)
        
        DebugLog.d("MIXDROP", "FOUND ${sources.size} SOURCES")
        return sources
    }
}
