package com.example.testemultiplo.player

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders video tracks by height, tallest first.
class PlayerManagerVideoTrackHeightDescendingComparator : Comparator<VideoTrack> {
    override fun compare(a: VideoTrack, b: VideoTrack): Int =
        compareValues(b.height, a.height)
}
