/*
 * Comparator that puts tracks whose language is por, pt or pt-br, in any case, before all other
 * tracks. Tracks in the same group compare equal, so a tie-breaker can order them.
 */
package com.example.testemultiplo.player

import java.util.Comparator

import kotlin.comparisons.compareValues

// Puts Portuguese audio tracks ahead of the others.
class PlayerManagerPortugueseAudioFirstComparator : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int {
        val secondLanguage = b.language?.lowercase().orEmpty()
        val secondIsPortuguese = secondLanguage == "por" || secondLanguage == "pt" || secondLanguage == "pt-br"
        val firstLanguage = a.language?.lowercase().orEmpty()
        val firstIsPortuguese = firstLanguage == "por" || firstLanguage == "pt" || firstLanguage == "pt-br"
        return compareValues(secondIsPortuguese, firstIsPortuguese)
    }
}
