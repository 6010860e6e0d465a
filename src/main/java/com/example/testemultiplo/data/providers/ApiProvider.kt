/*
 * Turns a pipe-delimited movieId into stream sources by choosing an extractor from its first field
 * and handing it the second field. getSources parses the id on the IO dispatcher, routes to one
 * private helper per known provider, then may overwrite each source's title with the third field.
 * Each helper, and getSources itself, catches exceptions and returns an empty list, so callers see
 * any failure only as no sources. The Megaflix path switches to the Main dispatcher for its
 * extractor call, while the other paths stay on IO.
 */
package com.example.testemultiplo.data.providers

import android.content.Context
import com.example.testemultiplo.data.extractors.EmbedPlayerExtractor
import com.example.testemultiplo.data.extractors.MegaFlixExtractor
import com.example.testemultiplo.data.extractors.MixDropExtractor
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApiProvider(private val context: Context) : StreamProvider {
    override val name = "ApiProvider"
    
    companion object {
        private const val TAG = "API_PROVIDER"
    }
    
    override suspend fun getSources(movieId: String): List<StreamSource> = withContext(Dispatchers.IO) {
        try {
            DebugLog.d(TAG, "Processing movieId: $movieId")
            
            val parts = movieId.split("|")
            // An id with no pipe splits into a single part, so it is rejected here before any
            // extractor is chosen.
            if (parts.size < 2) {
                DebugLog.e(TAG, "Invalid movieId format. Expected: provider|url[|title], got: $movieId")
                return@withContext emptyList()
            }
            
            val providerType = parts[0].trim()
            val url = parts[1].trim()
            val customTitle = if (parts.size >= 3) parts[2].trim() else null
            
            DebugLog.d(TAG, "Provider: $providerType, URL: $url, Custom Title: $customTitle")
            
            // Matching is done on the lowercased name, so "MixDrop" and "mixdrop" take the same
            // path; an unknown name only logs and yields an empty list.
            val sources = when (providerType.lowercase()) {
                "megaflix" -> extractFromMegaflix(url)
                "mixdrop" -> extractFromMixdrop(url)
                "embedplayer" -> extractFromEmbedplayer(url)
                "redeflixapi" -> extractFromRedeflixApi(url)
                else -> {
                    DebugLog.e(TAG, "Unknown provider: $providerType")
                    emptyList()
                }
            }
            
            // The custom title replaces the title on every source the extractor returned; an empty
            // result stays empty.
            val finalSources = if (customTitle != null) {
                sources.map { it.copy(title = customTitle) }
            } else {
                sources
            }
            
            DebugLog.d(TAG, "Found ${finalSources.size} sources from $providerType")
            finalSources
            
        } catch (e: Exception) {
            DebugLog.e(TAG, "Error processing movieId: $movieId", e)
            emptyList()
        }
    }
    
    private suspend fun extractFromMegaflix(url: String): List<StreamSource> {
        return try {
            DebugLog.d(TAG, "Extracting from Megaflix: $url")
            // The Megaflix extractor is called on the Main dispatcher, and a null result becomes
            // an empty list rather than a list holding null.
            withContext(Dispatchers.Main) {
                val source = MegaFlixExtractor.extract(context, url)
                if (source != null) listOf(source) else emptyList()
            }
        } catch (e: Exception) {
            DebugLog.e(TAG, "Error extracting from Megaflix", e)
            emptyList()
        }
    }
    
    private suspend fun extractFromMixdrop(url: String): List<StreamSource> {
        return try {
            DebugLog.d(TAG, "Extracting from Mixdrop: $url")
            val extractor = MixDropExtractor(context)
            extractor.extract(url)
        } catch (e: Exception) {
            DebugLog.e(TAG, "Error extracting from Mixdrop", e)
            emptyList()
        }
    }
    
    private suspend fun extractFromEmbedplayer(url: String): List<StreamSource> {
        return try {
            DebugLog.d(TAG, "Extracting from Embedplayer: $url")
            val extractor = EmbedPlayerExtractor(context)
            extractor.extract(url)
        } catch (e: Exception) {
            DebugLog.e(TAG, "Error extracting from Embedplayer", e)
            emptyList()
        }
    }
    
    private suspend fun extractFromRedeflixApi(url: String): List<StreamSource> {
        return try {
            DebugLog.d(TAG, "Wrapping RedeflixApi direct link: $url")
            // The URL field is passed as the movieId of a fresh RedeflixApiProvider on each call,
            // so that provider's own getSources decides how the string is read.
            RedeflixApiProvider().getSources(url)
        } catch (e: Exception) {
            DebugLog.e(TAG, "Error wrapping RedeflixApi", e)
            emptyList()
        }
    }
    
}
