/*
 * Wraps one MegaFlixExtractor call as a StreamProvider and turns its single nullable result into a
 * list, which is empty when nothing is found.
 */
package com.example.testemultiplo.data.providers

import android.content.Context
import com.example.testemultiplo.data.extractors.MegaFlixExtractor
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MegaFlixProvider(private val context: Context) : StreamProvider {

    override val name = "MegaFlix"

    /**
     * Switches to Dispatchers.Main first, so the extractor always runs on the main thread whatever
     * dispatcher the caller uses.
     */
    override suspend fun getSources(movieId: String): List<StreamSource> = withContext(Dispatchers.Main) {
        DebugLog.d("MEGAFLIX", "EXTRACTING FROM: $movieId")
        
        val source = MegaFlixExtractor.extract(context, movieId)
        if (source != null) {
            DebugLog.d("MEGAFLIX", "SOURCE FOUND: ${source.url}")
            listOf(source)
        } else {
             DebugLog.w("MEGAFLIX", "NO SOURCE FOUND")
            emptyList()
        }
    }
}
