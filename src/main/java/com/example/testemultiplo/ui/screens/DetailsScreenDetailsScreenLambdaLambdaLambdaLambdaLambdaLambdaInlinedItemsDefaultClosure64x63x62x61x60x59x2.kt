package com.example.testemultiplo.ui.screens

class DetailsScreenDetailsScreenLambdaLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure64x63x62x61x60x59x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(p0: Int): Any = key.invoke(items[p0])
}
