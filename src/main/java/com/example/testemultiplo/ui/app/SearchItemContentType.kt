package com.example.testemultiplo.ui.app

// ContentType p/ itens de search
class SearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item by index; null items reach contentType unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
