/*
 * Fetches stream sources from an ordered list of providers and plays them through PlayerManager,
 * with failover. loadAllSources queries providers on the IO dispatcher and stops at the first one
 * that returns any sources. It then removes duplicate URLs and sorts by priority. playWithFailover
 * walks the resulting list and relies on PlayerManager's onFailed callback to move to the next
 * source.
 */
package com.example.testemultiplo.player

import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.providers.StreamProvider
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MultiProviderEngine(private val playerManager: PlayerManager) {
    
    companion object {
        private const val TAG = "ENGINE"
    }
    
    /**
     * Providers are tried one after another, each with its own 30-second timeout. A timeout or
     * exception is logged and the next provider is tried. If every provider fails or returns
     * nothing, the result is an empty list.
     */
    suspend fun loadAllSources(
        providers: List<Pair<StreamProvider, String>>
    ): List<StreamSource> = withContext(Dispatchers.IO) {
        DebugLog.d(TAG, "loadAllSources: STARTING with ${providers.size} providers")
        val allSources = mutableListOf<StreamSource>()
        
        for ((provider, movieId) in providers) {
            try {
                DebugLog.d(TAG, "LOADING -> ${provider.name} with movieId: $movieId")
                
                val sources = withTimeout(30_000L) {
                    provider.getSources(movieId)
                }
                
                DebugLog.d(TAG, "${provider.name} -> ${sources.size} SOURCES")
                
                if (sources.isNotEmpty()) {
                    DebugLog.d(TAG, "${provider.name} SUCCESS - stopping provider processing")
                    allSources.addAll(sources)
                    // Only the first provider with a non-empty result contributes. With A
                    // returning 0 sources, B returning 3 and C after them, C is never queried.
                    break
                }
            } catch (e: Exception) {
                DebugLog.e(TAG, "${provider.name} ERROR/TIMEOUT", e)
            }
        }
        
        DebugLog.d(TAG, "loadAllSources: TOTAL SOURCES BEFORE DEDUP: ${allSources.size}")
        
        // distinctBy keeps the first occurrence of each URL. The sort is stable, so equal
        // priorities keep their provider order: priorities 1, 5, 5 come out as 5, 5, 1.
        val unique = allSources.distinctBy { it.url }.sortedByDescending { it.priority }
        
        DebugLog.d(TAG, "loadAllSources: TOTAL SOURCES AFTER DEDUP: ${unique.size}")
        unique
    }
    
    /**
     * Tries sources one at a time in list order, and each onFailed advances to the next.
     * onAllFailed fires once, when the list is empty or exhausted.
     */
    fun playWithFailover(
        sources: List<StreamSource>,
        onAllFailed: () -> Unit = {},
        onPlaying: (StreamSource) -> Unit = {}
    ) {
        if (sources.isEmpty()) {
            DebugLog.e(TAG, "NO SOURCES TO PLAY")
            onAllFailed()
            return
        }
        
        DebugLog.d(TAG, "TOTAL SOURCES -> ${sources.size}")
        
        sources.forEachIndexed { index, source ->
            DebugLog.d(TAG, """
                ============================
                INDEX -> $index
                PROVIDER -> ${source.providerName}
                TITLE -> ${source.title}
                TYPE -> ${source.type}
                QUALITY -> ${source.quality}
                PRIORITY -> ${source.priority}
                URL -> ${source.url}
                HEADERS -> ${source.headers}
                ============================
            """.trimIndent())
        }
        
        // playNext captures currentIndex, and it persists across callbacks. It is incremented
        // before play, so the progress label is 1-based and a later onFailed moves past this
        // source.
        var currentIndex = 0
        
        fun playNext() {
            if (currentIndex >= sources.size) {
                DebugLog.e(TAG, "ALL SOURCES FAILED")
                onAllFailed()
                return
            }
            
            val source = sources[currentIndex]
            currentIndex++
            
            DebugLog.d(TAG, "================================")
            DebugLog.d(TAG, "[$currentIndex/${sources.size}] TRYING -> ${source.providerName}: ${source.title}")
            DebugLog.d(TAG, "URL -> ${source.url}")
            DebugLog.d(TAG, "TYPE -> ${source.type}")
            DebugLog.d(TAG, "================================")
            
            // The next source is tried only from onFailed. If PlayerManager never reports a
            // failure, no further source is attempted.
            playerManager.play(source, 
                onSuccess = { 
                    DebugLog.d(TAG, "[$currentIndex/${sources.size}] SUCCESS -> ${source.providerName}: ${source.title}")
                    onPlaying(source)
                },
                onFailed = { 
                    DebugLog.e(TAG, "[$currentIndex/${sources.size}] FAILED -> ${source.providerName}: ${source.title}")
                    playNext()
                }
            )
        }
        
        playNext()
    }
}
