package com.example.testemultiplo.ui.components

class InfoDrawerInfoDrawerLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure36x35x34x26x25x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(param: Int): Any? = this.contentType.invoke(items[param])
}
