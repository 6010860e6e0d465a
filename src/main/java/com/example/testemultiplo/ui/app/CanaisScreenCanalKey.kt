package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.SaraflixCanal

class CanaisScreenCanalKey(
    private val key: Function1<SaraflixCanal, Any>,
    private val items: List<SaraflixCanal>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
