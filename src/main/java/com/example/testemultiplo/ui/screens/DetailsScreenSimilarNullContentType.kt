/*
 * Returns null as the content type for every item it receives.
 */
package com.example.testemultiplo.ui.screens

object DetailsScreenSimilarNullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
