/*
 * Lists saved ayahs from BookmarkStore, styled with the current reading colours. Each row shows a
 * surah name from QuranRepository's index and a one-line verse preview. Names and previews are
 * loaded in an effect keyed on the bookmark list, so they arrive after the rows first appear and
 * are rebuilt after each removal. A row tap hands the surah and ayah to onOpenAyah. The bin
 * removes the bookmark and rereads the whole list.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.data.BookmarkStore
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.ui.theme.AmiriQuranFamily
import com.norvefen.hady.ui.theme.LocalReadingColors

/** Saved ayahs, newest first: a tap opens the ayah, the bin removes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksScreen(
    onBack: () -> Unit,
    onOpenAyah: (surahId: Int, ayahId: Int) -> Unit,
) {
    val context = LocalContext.current
    val reading = LocalReadingColors.current
    val store = remember { BookmarkStore(context) }
    val repo = remember { QuranRepository(context) }
    // The store is read once on entry and again only after a removal made here. Changes made
    // elsewhere while this screen is composed are not picked up.
    var items by remember { mutableStateOf(store.all()) }
    var names by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // "surah:ayah" -> verse text; an ayah missing from the bundled text has no preview.
    var previews by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // The effect runs after the first composition and again whenever items gets a new value. Until
    // it finishes, rows show the fallback surah label and no preview. The surah names are rebuilt
    // on every run, not just the first.
    LaunchedEffect(items) {
        names = repo.getIndex().surahs.associate { it.id to it.name }
        previews = items.mapNotNull { b ->
            repo.verseText(b.surahId, b.ayahId)?.let { "${b.surahId}:${b.ayahId}" to it }
        }.toMap()
    }

    Column(Modifier.fillMaxSize().background(reading.page)) {
        TopAppBar(
            title = { Text(stringResource(R.string.bookmarks_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.hifz_back))
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = reading.bar,
                navigationIconContentColor = reading.ayahText,
                titleContentColor = reading.bismillah,
            ),
        )

        // The top bar is already drawn; returning from the Column only skips the list.
        if (items.isEmpty()) {
            Text(
                stringResource(R.string.bookmarks_empty),
                modifier = Modifier.padding(24.dp),
                color = reading.ayahNumber,
            )
            return@Column
        }

        LazyColumn(Modifier.fillMaxSize()) {
            // LazyColumn rejects duplicate keys, so each surah:ayah pair may appear at most once
            // in store.all().
            items(items, key = { "${it.surahId}:${it.ayahId}" }) { b ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpenAyah(b.surahId, b.ayahId) }
                        .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(
                                R.string.bookmark_ayah,
                                names[b.surahId] ?: stringResource(R.string.bookmark_surah_fallback, b.surahId),
                                b.ayahId,
                            ),
                            color = reading.bismillah,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // This key must match the "surah:ayah" format used to build previews in
                        // the effect; changing one of them means changing the other.
                        previews["${b.surahId}:${b.ayahId}"]?.let {
                            Text(
                                it,
                                color = reading.ayahText,
                                fontFamily = AmiriQuranFamily,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The bookmark is removed first and then the list is reread. The new list
                    // triggers the effect again, which updates names and previews, and brings the
                    // empty message back after the last removal.
                    IconButton(onClick = {
                        store.remove(b.surahId, b.ayahId)
                        items = store.all()
                    }) {
                        Icon(Icons.Filled.Delete, stringResource(R.string.bookmark_remove), tint = reading.ayahNumber)
                    }
                }
            }
        }
    }
}
