package com.example.testemultiplo.data.remote

import com.example.testemultiplo.data.model.SaraflixCanaisResponse
import com.example.testemultiplo.data.model.SaraflixGamesResponse
import com.example.testemultiplo.data.model.SaraflixPlayersResponse
import retrofit2.http.GET
import retrofit2.http.Query

/** The media API (base URL: SaraflixRepository.BASE_URL). */
interface SaraflixApiService {

    /** Players of a title; season and episode are left out when null (movies). */
    @GET("players")
    suspend fun getPlayers(
        @Query("id") id: Int,
        @Query("type") type: String,
        @Query("season") season: Int?,
        @Query("episode") episode: Int?,
        @Query("signature") signature: String
    ): SaraflixPlayersResponse

    @GET("canais")
    suspend fun getCanais(@Query("page") page: Int): SaraflixCanaisResponse

    @GET("jogos")
    suspend fun getLiveGames(): SaraflixGamesResponse
}
