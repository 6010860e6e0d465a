package com.example.testemultiplo.ui.app

class AvatarGridContentType(
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup throws for an out-of-range index; every avatar otherwise shares the
        // null content type.
        items[index]
        return null
    }
}
