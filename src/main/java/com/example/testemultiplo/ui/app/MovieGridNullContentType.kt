package com.example.testemultiplo.ui.app

/**
 * Returns null for every item, whatever its type, so no item gets a content type of its own.
 */
object MovieGridNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
