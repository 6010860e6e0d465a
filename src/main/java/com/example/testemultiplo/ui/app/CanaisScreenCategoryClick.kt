/*
 * Pairs a category string with its selection callback as a no-argument function.
 */
package com.example.testemultiplo.ui.app

internal class CanaisScreenCategoryClick(
    private val onCategorySelected: (String) -> Unit,
    private val category: String
) : () -> Unit {
    override fun invoke() = onCategorySelected(category)
}
