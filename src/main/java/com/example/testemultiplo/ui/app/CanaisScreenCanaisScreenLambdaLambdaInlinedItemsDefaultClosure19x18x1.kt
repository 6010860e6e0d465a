package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.SaraflixCanal

// Default content type for the channel grid items: none.
object CanaisScreenCanaisScreenLambdaLambdaInlinedItemsDefaultClosure19x18x1 : Function1<SaraflixCanal, Nothing?> {
    override fun invoke(canal: SaraflixCanal): Nothing? = null
}
