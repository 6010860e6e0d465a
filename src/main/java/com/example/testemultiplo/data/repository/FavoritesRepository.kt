package com.example.testemultiplo.data.repository

import android.content.Context

/** Made by MainActivity; no written caller reads or writes favorites yet. */
class FavoritesRepository(context: Context)
