package com.example.testemultiplo.ui.screens

class DetailsScreenDetailsScreenLambdaLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure64x63x62x61x60x59x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(p0: Int): Any? = contentType.invoke(items[p0])
}
