/*
 * Builds the search tab. A text field feeds a LaunchedEffect keyed on the query, which waits out a
 * pause, asks CatalogRepository for matches and stores them in results. Together, results and
 * searchedQuery choose between a prompt, a no-results message and an adaptive grid of titles. The
 * grid's key, span, content type and item content are index-based adapters over the results list.
 */
package com.example.testemultiplo.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.repository.CatalogRepository
import com.example.testemultiplo.ui.components.TopBar
import com.example.testemultiplo.util.DebugLog

import kotlinx.coroutines.delay

/**
 * Busca: o texto digitado (após uma pausa curta) consulta o catálogo e os títulos encontrados
 * aparecem numa grade; um título abre os detalhes por [onMovieClick].
 */
@Composable
fun SearchScreen(
    onMovieClick: (TmdbMovie) -> Unit,
    onTabSelected: (String) -> Unit
) {
    // Has no remember keys, so one repository is created each time the screen enters composition.
    val repository = remember { CatalogRepository() }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<TmdbMovie>>(emptyList()) }
    // Texto da última busca concluída (para a mensagem de "nenhum resultado").
    var searchedQuery by remember { mutableStateOf<String?>(null) }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Cada alteração do texto cancela a busca anterior e espera o usuário parar de digitar.
    LaunchedEffect(query) {
        // Blank or whitespace-only input clears everything at once without waiting, so the prompt
        // comes back immediately.
        val text = query.trim()
        if (text.isEmpty()) {
            results = emptyList()
            searchedQuery = null
            return@LaunchedEffect
        }
        // If query changes during this delay, the effect is cancelled and restarted. Only text
        // left untouched for 500 ms reaches the repository.
        delay(SEARCH_DEBOUNCE_MS)
        DebugLog.d("SEARCH_SCREEN", "Buscando: $text")
        // results and searchedQuery are written together after search returns. A cancelled search
        // leaves the previous results on screen.
        results = repository.search(text)
        searchedQuery = text
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = Color(0xFFE50914),
        unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
        focusedLabelColor = Color.White,
        unfocusedLabelColor = Color.White.copy(alpha = 0.5f),
        cursorColor = Color(0xFFE50914),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        TopBar("Buscar", onTabClick = onTabSelected)

        // The keyboard's search action only hides the keyboard; searches are started by text
        // changes alone.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Buscar filmes e séries") },
            singleLine = true,
            colors = fieldColors,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp, vertical = 8.dp)
        )

        // Widened to List<Any?> to fit the Any?-typed search adapters. The key lambda casts each
        // item back to TmdbMovie.
        val items: List<Any?> = results
        // An empty list with a non-null searchedQuery means the last search found nothing. A null
        // searchedQuery means nothing has been searched yet.
        if (items.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (searchedQuery != null) "Nenhum resultado para \"$searchedQuery\"" else "Digite o nome de um filme ou série",
                    color = Color.Gray,
                    fontSize = 18.sp
                )
            }
        } else {
            // Keyed on the list and the callback, so the same item content object is reused until
            // either changes.
            val searchItemContent = remember(items, onMovieClick) { SearchItemContent(items, onMovieClick) }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(128.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 44.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The key joins media type and id, so a movie and a series that share an id stay
                // distinct. With no mediaType, a non-null name counts as "tv" and otherwise
                // "movie"; for example, id 42 with a name gives "tv:42".
                items(
                    count = items.size,
                    key = SearchItemKey(
                        { item ->
                            val movie = item as TmdbMovie
                            "${movie.mediaType ?: if (movie.name != null) "tv" else "movie"}:${movie.id}"
                        },
                        items
                    ),
                    span = SearchItemSpan({ _, _ -> GridItemSpan(1) }, items),
                    contentType = SearchItemContentType(SearchItemNullContentType, items),
                    itemContent = { index -> searchItemContent(this, index) }
                )
            }
        }
    }
}

/**
 * Pause after the last keystroke before the catalog is queried.
 */
private const val SEARCH_DEBOUNCE_MS = 500L
