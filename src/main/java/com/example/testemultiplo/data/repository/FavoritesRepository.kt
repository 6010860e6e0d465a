package com.example.testemultiplo.data.repository

import android.content.Context

/** Created by MainActivity; nothing reads or writes favorites yet. */
class FavoritesRepository(context: Context)
