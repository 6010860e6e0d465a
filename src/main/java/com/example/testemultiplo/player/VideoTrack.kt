/*
 * An immutable description of one video track: its position, label, selection state, pixel size
 * and group.
 */
package com.example.testemultiplo.player

data class VideoTrack(
    val index: Int,
    val label: String,
    val isSelected: Boolean,
    val width: Int,
    val height: Int,
    val groupIndex: Int,
)
