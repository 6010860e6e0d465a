package com.example.testemultiplo.ui.components

object InfoDrawerVideoTrackNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
