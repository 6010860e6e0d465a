package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.SaraflixCanal

// Default content type for the channel grid items: none.
object CanaisScreenCanalNullContentType : (SaraflixCanal) -> Nothing? {
    override fun invoke(canal: SaraflixCanal): Nothing? = null
}
