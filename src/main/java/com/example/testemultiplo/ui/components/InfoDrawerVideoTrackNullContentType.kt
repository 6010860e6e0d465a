package com.example.testemultiplo.ui.components

object InfoDrawerVideoTrackNullContentType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
