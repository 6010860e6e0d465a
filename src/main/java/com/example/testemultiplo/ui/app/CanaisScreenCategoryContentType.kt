package com.example.testemultiplo.ui.app

class CanaisScreenCategoryContentType(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
