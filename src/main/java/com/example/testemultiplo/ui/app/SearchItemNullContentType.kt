package com.example.testemultiplo.ui.app

// ContentType default (null) p/ itens de search
object SearchItemNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no content type is assigned.
     */
    override fun invoke(item: Any?): Nothing? = null
}
