/*
 * Returns null for any item, so no item gets a content type.
 */
package com.example.testemultiplo.ui.components

object InfoDrawerAudioTrackNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
