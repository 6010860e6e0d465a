package com.example.testemultiplo.data

import android.content.Context
import com.example.testemultiplo.data.extractors.ListaBrExtractor
import com.example.testemultiplo.data.model.ChannelResponse
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.providers.ReiDosCanaisProvider
import com.example.testemultiplo.util.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelManager(private val context: Context) {

    companion object {
        private const val TAG = "CHANNEL_MANAGER"
    }

    private val reidoscanaisProvider = ReiDosCanaisProvider(context)
    private val listabrExtractor = ListaBrExtractor()

    suspend fun getStreamsForChannel(channelResponse: ChannelResponse): List<StreamSource> = withContext(Dispatchers.IO) {
        DebugLog.d(TAG, "Buscando streams para canal: ${channelResponse.channelName}")
        
        val allStreams = mutableListOf<StreamSource>()

        channelResponse.providers.forEach { providerInfo ->
            DebugLog.d(TAG, "Processando provedor: ${providerInfo.provider} - URL: ${providerInfo.url}")
            
            val streams = when (providerInfo.provider.lowercase()) {
                "reidoscanais" -> reidoscanaisProvider.getSources(providerInfo.url)
                "listabr" -> listabrExtractor.extract(providerInfo.url)
                else -> {
                    DebugLog.w(TAG, "Provedor desconhecido: ${providerInfo.provider}")
                    emptyList()
                }
            }
            
            allStreams.addAll(streams)
            DebugLog.d(TAG, "Streams encontrados para ${providerInfo.provider}: ${streams.size}")
        }

        DebugLog.d(TAG, "Total de streams encontrados: ${allStreams.size}")
        allStreams
    }
}
