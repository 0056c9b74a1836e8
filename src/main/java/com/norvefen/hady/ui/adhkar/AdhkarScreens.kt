/*
 * Shows a Compose screen that loads an adhkar catalog from a repository, lets the user pick one
 * collection with filter chips, and lists that collection's items as cards, each with a countdown
 * of repetitions left. Selection and progress live in remembered state, and the catalog is filled
 * in by a one-time effect, so a placeholder shows until it arrives. Progress is a sparse map from
 * item index to remaining count. An index with no entry falls back to the item's full count, so
 * emptying the map resets every counter. Both switching collection and pressing reset empty it.
 */
package com.norvefen.hady.ui.adhkar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.adhkar.AdhkarCatalog
import com.norvefen.hady.adhkar.AdhkarRepository

/**
 * When the caller passes initialCollectionId, it wins over the repository's suggestion both at
 * first composition and after the catalog loads; onBack is called only from the top bar arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdhkarScreen(
    initialCollectionId: String? = null,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // remember keeps one repository instance across recompositions instead of building a new one
    // on each pass.
    val repo = remember { AdhkarRepository(ctx) }
    var catalog by remember { mutableStateOf<AdhkarCatalog?>(null) }
    // This first guess is taken before the catalog exists; when no id was passed, the effect below
    // replaces it once the catalog has loaded.
    var selectedCollectionId by remember {
        mutableStateOf<String?>(
            initialCollectionId ?: repo.suggestedCollectionId(),
        )
    }
    // Remaining repetitions per item index in the selected collection
    var progress by remember { mutableStateOf(emptyMap<Int, Int>()) }

    // Keyed on Unit, so it runs once while the screen stays in composition and is not restarted by
    // recomposition.
    LaunchedEffect(Unit) {
        catalog = repo.getCatalog()
        if (initialCollectionId == null) {
            selectedCollectionId = repo.suggestedCollectionId()
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.adhkar_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.hifz_back))
                }
            },
        )
        // catalog is a delegated var, so it is copied into a local val to allow the null check to
        // smart-cast.
        val cat = catalog
        if (cat == null) {
            Text("…", Modifier.padding(24.dp))
            // return@Column leaves only the Column's content lambda, so the top bar stays visible
            // while loading.
            return@Column
        }
        Text(
            cat.note,
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selecting a chip also empties progress, because its keys are item indices and would
            // otherwise carry over onto another collection's items.
            cat.collections.forEach { col ->
                FilterChip(
                    selected = selectedCollectionId == col.id,
                    onClick = {
                        selectedCollectionId = col.id
                        progress = emptyMap()
                    },
                    label = { Text(col.name) },
                )
            }
        }
        val selected = cat.collections.firstOrNull { it.id == selectedCollectionId }
        // If no collection matches the selected id, the chips still render but no item list is
        // shown.
        if (selected == null) return@Column
        LazyColumn(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each key joins the collection id and the index, so items in different collections
            // never share a key.
            itemsIndexed(selected.items, key = { idx, _ -> "${selected.id}-$idx" }) { idx, item ->
                val left = progress[idx] ?: item.count
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            item.text,
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.Start,
                        )
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The source label is drawn only when it is neither null nor blank.
                            if (!item.source.isNullOrBlank()) {
                                Text(
                                    item.source,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // The weighted spacer pushes the counter and button to the end of the
                            // row whether or not a source label is present.
                            Spacer(Modifier.weight(1f))
                            Text(
                                "$left",
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.padding(horizontal = 4.dp))
                            OutlinedButton(
                                onClick = {
                                    if (left > 0) progress = progress + (idx to left - 1)
                                },
                            ) {
                                Text("−1")
                            }
                        }
                    }
                }
            }
            // A reset row follows the last item, and emptying the map returns every card to its
            // item's full count.
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { progress = emptyMap() }) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                        Spacer(Modifier.padding(horizontal = 4.dp))
                        Text(stringResource(R.string.adhkar_reset))
                    }
                    HorizontalDivider(Modifier.weight(1f).padding(horizontal = 8.dp))
                }
            }
        }
    }
}
