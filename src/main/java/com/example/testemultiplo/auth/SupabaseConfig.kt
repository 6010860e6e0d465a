package com.example.testemultiplo.auth

import android.content.Context
import com.example.testemultiplo.util.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Cliente Supabase do app (Auth, Postgrest e Realtime).
 * A sessão fica salva pelo próprio Auth (carregada e renovada automaticamente ao abrir o app).
 */
object SupabaseConfig {
    private const val DEFAULT_SUPABASE_URL = "https://project.supabase.co"
    private const val DEFAULT_SUPABASE_KEY = "public-anon-key"

    private var appContext: Context? = null
    private var currentClient: SupabaseClient? = null

    /** Chamado pelo MainApplication: guarda o contexto e cria o cliente desta execução do app. */
    @Synchronized
    fun init(context: Context) {
        appContext = context.applicationContext
        // Um cliente anterior (outra Application no mesmo processo) deixa de renovar/salvar a sessão.
        currentClient?.let { previous -> CoroutineScope(Dispatchers.IO).launch { previous.close() } }
        currentClient = createClient()
    }

    val client: SupabaseClient
        @Synchronized get() = currentClient ?: createClient().also { currentClient = it }

    private fun createClient(): SupabaseClient = createSupabaseClient(
        supabaseUrl = Settings.url("app.supabase.url", DEFAULT_SUPABASE_URL),
        supabaseKey = System.getProperty("app.supabase.key") ?: DEFAULT_SUPABASE_KEY,
    ) {
        install(Auth)
        install(Postgrest)
        install(Realtime)
    }
}
