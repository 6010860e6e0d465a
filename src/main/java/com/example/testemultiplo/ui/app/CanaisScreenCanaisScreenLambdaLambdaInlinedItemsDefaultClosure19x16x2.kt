package com.example.testemultiplo.ui.app

class CanaisScreenCanaisScreenLambdaLambdaInlinedItemsDefaultClosure19x16x2(
    private val key: Function1<String, Any>,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
