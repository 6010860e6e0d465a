package com.example.testemultiplo.ui.components

class InfoDrawerInfoDrawerLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure36x35x34x22x21x2(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(param: Int): Any? = this.key.invoke(items[param])
}
