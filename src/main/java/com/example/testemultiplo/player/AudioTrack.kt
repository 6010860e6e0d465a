/*
 * Immutable value holding one audio track's label, language, group position and selection flag.
 */
package com.example.testemultiplo.player

data class AudioTrack(
    val index: Int,
    val label: String,
    val isSelected: Boolean,
    val groupIndex: Int,
    val language: String?
)
