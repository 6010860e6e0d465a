package com.example.testemultiplo.player

import java.util.Comparator

import kotlin.comparisons.compareValues

// Puts Portuguese audio tracks ahead of the others.
class PlayerManagerPortugueseAudioFirstComparator : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int {
        val lang1 = b.language?.lowercase().orEmpty()
        val secondIsPortuguese = lang1 == "por" || lang1 == "pt" || lang1 == "pt-br"
        val lang2 = a.language?.lowercase().orEmpty()
        val firstIsPortuguese = lang2 == "por" || lang2 == "pt" || lang2 == "pt-br"
        return compareValues(secondIsPortuguese, firstIsPortuguese)
    }
}
