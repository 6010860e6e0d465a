/*
 * Draws the category entry at an index as a CategoryButton. The button is marked selected when its
 * text equals selectedCategory, so equal strings in items are all shown as selected.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CanaisScreenCategoryItemContent(
    private val items: List<String>,
    private val selectedCategory: String,
    private val onCategorySelected: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val selected = category == selectedCategory
        // Keyed on the callback and the category, so the button keeps the same click object across
        // recompositions until one of them changes.
        val onClick = remember(onCategorySelected, category) {
            CanaisScreenCategoryClick(
                onCategorySelected,
                category
            )
        }
        CategoryButton(
            text = category,
            isSelected = selected,
            onClick = onClick
        )
    }
}
