package com.example.testemultiplo.ui.app

// Default content type for the category items: none.
object CanaisScreenCategoryNullContentType : (String) -> Nothing? {
    override fun invoke(category: String): Nothing? = null
}
