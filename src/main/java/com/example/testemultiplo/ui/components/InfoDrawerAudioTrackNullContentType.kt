package com.example.testemultiplo.ui.components

object InfoDrawerAudioTrackNullContentType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
