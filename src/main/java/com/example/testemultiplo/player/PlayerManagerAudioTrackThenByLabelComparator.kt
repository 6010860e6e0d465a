package com.example.testemultiplo.player

import java.util.Comparator

import kotlin.comparisons.compareValues

// Falls back to ordering by label when the wrapped comparator sees a tie.
class PlayerManagerAudioTrackThenByLabelComparator(
    private val comparator: Comparator<AudioTrack>,
) : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int {
        val result = comparator.compare(a, b)
        return if (result != 0) result else compareValues(a.label, b.label)
    }
}
