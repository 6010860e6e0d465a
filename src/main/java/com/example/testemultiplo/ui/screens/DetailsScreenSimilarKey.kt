package com.example.testemultiplo.ui.screens

class DetailsScreenSimilarKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(p0: Int): Any = key.invoke(items[p0])
}
