/*
 * Wraps one channel and its callback as a no-argument function, for callers expecting () -> Unit.
 */
package com.example.testemultiplo.ui.app

import com.example.testemultiplo.data.model.SaraflixCanal

internal class CanaisScreenCanalClick(
    private val onCanalClick: (SaraflixCanal) -> Unit,
    private val canal: SaraflixCanal
) : () -> Unit {
    /**
     * Each call forwards the same stored channel.
     */
    override fun invoke() = onCanalClick(canal)
}
