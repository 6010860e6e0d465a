package com.example.testemultiplo.ui.app

class CanaisScreenCanaisScreenLambdaLambdaInlinedItemsDefaultClosure19x16x3(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
