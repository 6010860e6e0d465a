package com.example.testemultiplo.ui.app

// Default content type for the category items: none.
object CanaisScreenCanaisScreenLambdaLambdaInlinedItemsDefaultClosure19x16x1 : Function1<String, Nothing?> {
    override fun invoke(category: String): Nothing? = null
}
