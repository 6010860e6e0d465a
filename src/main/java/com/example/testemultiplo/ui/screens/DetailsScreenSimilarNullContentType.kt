package com.example.testemultiplo.ui.screens

object DetailsScreenSimilarNullContentType : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null
}
