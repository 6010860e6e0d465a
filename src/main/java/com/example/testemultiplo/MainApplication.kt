/*
 * Sets up app-wide services when the process starts, and supplies Coil's single image loader,
 * which fetches network images through OkHttp.
 */
package com.example.testemultiplo

import android.app.Application
import android.content.Context

import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import com.example.testemultiplo.auth.SupabaseConfig
import com.example.testemultiplo.util.SoundManager

import okhttp3.OkHttpClient

class MainApplication : Application(), SingletonImageLoader.Factory {
    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        // Desativa os logs do ExoPlayer/Media3 no Logcat
        Log.setLogLevel(Log.LOG_LEVEL_OFF)

        SupabaseConfig.init(this)

        // Inicializa o gerenciador de sons do app
        SoundManager.init(this)
    }

    /**
     * Coil calls this to build its singleton loader, and the OkHttp fetcher is registered here for
     * coil3 Uri data.
     */
    override fun newImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context)
            .components {
                // The OkHttpClient is created with default settings inside a lambda, so the
                // factory decides when it is built.
                add(
                    OkHttpNetworkFetcherFactory(
                        callFactory = { OkHttpClient() }
                    ),
                    Uri::class
                )
            }
            .build()
    }
}
