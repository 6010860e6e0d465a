package com.example.testemultiplo.ui.screens

class DetailsScreenSimilarContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(p0: Int): Any? = contentType.invoke(items[p0])
}
