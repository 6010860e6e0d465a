package com.example.testemultiplo.ui.app

// Keys p/ itens de search
class SearchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Index must be within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
