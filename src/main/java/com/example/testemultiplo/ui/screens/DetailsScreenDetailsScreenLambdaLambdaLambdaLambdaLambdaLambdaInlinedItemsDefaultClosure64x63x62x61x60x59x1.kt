package com.example.testemultiplo.ui.screens

object DetailsScreenDetailsScreenLambdaLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure64x63x62x61x60x59x1 : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null
}
