/*
 * Returns null for any video item, so none gets a content type.
 */
package com.example.testemultiplo.ui.components

object InfoDrawerVideoTrackNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
