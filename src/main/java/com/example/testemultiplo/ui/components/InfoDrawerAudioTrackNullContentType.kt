package com.example.testemultiplo.ui.components

object InfoDrawerAudioTrackNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
