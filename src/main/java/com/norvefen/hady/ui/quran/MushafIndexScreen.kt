/*
 * Shows a tabbed index of the Quran and turns each tap into one call of onOpenPage with a page, a
 * surah and an ayah. MushafIndexScreen holds all the state: the loaded MushafIndex, the selected
 * tab, one query string and the ayah search results. It passes parts of that state down to
 * stateless list composables, which filter and render the rows. The index is fetched once on first
 * composition, and the list tabs show a placeholder until it arrives. The search tab calls the
 * repository directly and does not wait for the index. The same query text stays in place across
 * tab switches, so it filters whichever list is showing.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.quran.JuzInfo
import com.norvefen.hady.quran.MadaniPage
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.quran.SurahIndexInfo
import com.norvefen.hady.ui.theme.AmiriQuranFamily
import kotlinx.coroutines.delay

/**
 * Quran index screen with four tabs:
 *  1. surahs (the default)
 *  2. juz grid
 *  3. pages
 *  4. search by words across ayah text
 *
 * Selecting an entry routes through [onOpenPage].
 */
@Composable
fun MushafIndexScreen(
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
    onOpenBookmarks: () -> Unit = {},
    onOpenAudioPacks: () -> Unit = {},
    onGoHome: () -> Unit = {},
) {
    val context = LocalContext.current
    // One repository for the screen, so its parsed text and index are reused by every search.
    val repository = remember { QuranRepository(context) }
    // Null until the first LaunchedEffect stores the repository's index; the surah, juz and page
    // tabs render a "…" placeholder while it stays null.
    var index by remember { mutableStateOf<MushafIndex?>(null) }
    // These tab numbers are matched literally by the chip list, the placeholder choice, the search
    // effect and the content switch below, so renumbering a tab means changing all of them.
    var tab by remember { mutableIntStateOf(0) } // 0 سورة, 1 جزء, 2 صفحة, 3 بحث
    // One query is shared by every tab: typing "2" on the surah tab and then switching to pages
    // keeps "2" and shows only page 2.
    var query by remember { mutableStateOf("") }
    // Holds the hits of the latest completed search; they stay in place while a newer search is
    // pending, but AyahSearchList hides them behind "…" as long as searching is true.
    var ayahHits by remember { mutableStateOf<List<QuranRepository.AyahHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }

    // Keyed on Unit, so the index is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        index = repository.getIndex()
    }

    // Debounced ayah search (only while the search tab is active).
    LaunchedEffect(query, tab) {
        if (tab != 3) return@LaunchedEffect
        val q = query.trim()
        // A query shorter than two characters after trimming, such as " a ", clears old hits
        // without calling the repository; AyahSearchList checks the same two-character threshold
        // to decide when to show its hint.
        if (q.length < 2) {
            ayahHits = emptyList()
            searching = false
            return@LaunchedEffect
        }
        searching = true
        // Any change to query or tab cancels this coroutine and starts a new one, so earlier
        // keystrokes are dropped during this 280 ms pause; typing "ab" and then "abc" within 280
        // ms calls searchAyahs only for "abc".
        delay(280)
        ayahHits = repository.searchAyahs(q)
        searching = false
    }

    // Copied to a local so the null check in the when below smart-casts it for the list calls.
    val idx = index
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Header: title with Home and bookmarks links.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.nav_quran),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.nav_home),
                    modifier = Modifier
                        .clickable(onClick = onGoHome)
                        .padding(8.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = stringResource(R.string.bookmarks_title),
                    modifier = Modifier
                        .clickable(onClick = onOpenBookmarks)
                        .padding(8.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Text(
            text = stringResource(R.string.audio_packs_home),
            modifier = Modifier
                .clickable(onClick = onOpenAudioPacks)
                .padding(bottom = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Pairs each tab number with its label resource; the number is what the chip stores
            // into tab when tapped.
            val tabs =
                listOf(
                    0 to R.string.index_tab_surahs,
                    1 to R.string.index_tab_juz,
                    2 to R.string.index_tab_pages,
                    3 to R.string.index_tab_search,
                )
            // Each chip gets weight 1f, so the four chips share the row width equally and long
            // labels are cut to one line with an ellipsis.
            tabs.forEach { (i, res) ->
                FilterChip(
                    selected = tab == i,
                    onClick = { tab = i },
                    label = {
                        Text(
                            text = stringResource(res),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // The juz tab has no text filter and shows a hint instead; the query is kept and reappears
        // when the user leaves that tab.
        if (tab != 1) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                placeholder = {
                    Text(
                        when (tab) {
                            // Tab 3, the search tab, falls through to the else branch and gets the
                            // ayah-text placeholder.
                            0 -> stringResource(R.string.search_surah)
                            2 -> stringResource(R.string.search_page)
                            else -> stringResource(R.string.search_ayah_text)
                        },
                    )
                },
                singleLine = true,
            )
        } else {
            Text(
                stringResource(R.string.jump_juz_hint),
                modifier = Modifier.padding(vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        when {
            // The search tab is checked before the index, so ayah search works even while the
            // index is still null.
            tab == 3 -> {
                AyahSearchList(
                    hits = ayahHits,
                    searching = searching,
                    query = query,
                    onOpenPage = onOpenPage,
                )
            }
            idx == null -> {
                Text("…", Modifier.padding(24.dp))
            }
            else -> {
                // Tab 2 reaches the else branch, which shows the page list.
                when (tab) {
                    0 -> SurahIndexList(idx.surahs, query, onOpenPage)
                    1 -> JuzIndexGrid(idx.juzs, onOpenPage)
                    else -> PageIndexList(idx.pages, idx.surahs, query, onOpenPage)
                }
            }
        }
    }
}

@Composable
private fun AyahSearchList(
    hits: List<QuranRepository.AyahHit>,
    searching: Boolean,
    query: String,
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
    // Branch order matters: the short-query hint wins over the searching flag, and "…" wins over
    // an empty result, so the no-results message appears only after a search has finished.
    when {
        query.trim().length < 2 -> {
            Text(
                stringResource(R.string.search_ayah_hint),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        searching -> Text("…", Modifier.padding(24.dp))
        hits.isEmpty() -> {
            Text(
                stringResource(R.string.search_ayah_empty),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        else -> {
            LazyColumn {
                // Keys have the form "surahId:ayahId", such as "2:255"; LazyColumn rejects
                // duplicate keys, so each hit must name a distinct ayah.
                items(
                    count = hits.size,
                    key = { "${hits[it].surahId}:${hits[it].ayahId}" },
                ) { i ->
                    AyahSearchItem(hit = hits[i], onOpenPage = onOpenPage)
                }
            }
        }
    }
}

@Composable
private fun SurahIndexList(
    surahs: List<SurahIndexInfo>,
    query: String,
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
    // Recomputed only when the list or the query changes; a blank query, including one of spaces
    // only, shows every surah unfiltered.
    val filtered =
        remember(surahs, query) {
            if (query.isBlank()) {
                surahs
            } else {
                val q = query.trim()
                // A surah matches when its name contains the trimmed text (case-sensitive), when
                // its transliteration contains it ignoring case, or when the text equals its id or
                // first page exactly; for "3" that means surah 3 plus any surah starting on page
                // 3.
                surahs.filter {
                    it.name.contains(q) ||
                        it.transliteration.contains(q, ignoreCase = true) ||
                        it.id.toString() == q ||
                        it.pageStart.toString() == q
                }
            }
        }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are keyed by surah id, so the list must not hold two surahs with the same id.
        items(filtered.size, key = { filtered[it].id }) { i ->
            SurahIndexItem(filtered[i], onOpenPage)
        }
    }
}

@Composable
private fun JuzIndexGrid(
    juzs: List<JuzInfo>,
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
    // Always five columns regardless of screen width, so 30 entries fill six rows; this grid
    // ignores the query entirely.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp, top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(juzs.size, key = { juzs[it].juz }) { i ->
            JuzIndexItem(juzs[i], onOpenPage)
        }
    }
}

@Composable
private fun PageIndexList(
    pages: List<MadaniPage>,
    surahs: List<SurahIndexInfo>,
    query: String,
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
    // Builds a map from surah id to name once per surah list, so each page row can look up the
    // surah of its first ayah without a search.
    val nameOf =
        remember(surahs) { surahs.associate { it.id to it.name } }
    val filtered =
        remember(pages, query) {
            // Only a query that parses as an integer filters: "15" leaves just page 15, "abc" or
            // "1a" shows all pages, and a number with no matching page leaves the list empty.
            val n = query.trim().takeIf { it.isNotBlank() }?.toIntOrNull()
            if (n != null) pages.filter { it.page == n } else pages
        }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Rows are keyed by page number, so each page must appear only once in the list.
        items(filtered.size, key = { filtered[it].page }) { i ->
            PageIndexItem(filtered[i], nameOf, onOpenPage)
        }
    }
}

@Composable
private fun AyahSearchItem(
    hit: QuranRepository.AyahHit,
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
    // Tapping opens the exact hit, passing its page together with its surah and ayah.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable { onOpenPage(hit.page, hit.surahId, hit.ayahId) },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The header line formats three arguments: the surah name, the ayah number and the
            // page.
            Text(
                stringResource(R.string.search_ayah_result, hit.surahName, hit.ayahId, hit.page),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // The ayah text uses the Quran font and is cut to two lines, so long ayahs show only
            // their opening.
            Text(
                hit.text,
                fontFamily = AmiriQuranFamily,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun SurahIndexItem(
    surah: SurahIndexInfo,
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
    // quran.json writes the revelation place as "meccan"/"medinan"; any other value is shown as is.
    val type = when (surah.type) {
        "meccan" -> stringResource(R.string.meccan)
        "medinan" -> stringResource(R.string.medinan)
        else -> surah.type
    }
    // Opening a surah targets the page where it starts and its first ayah.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenPage(surah.pageStart, surah.id, 1) },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the name column take the remaining width, which keeps the start-page
            // label at the row end; long names are cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    "${surah.id}. ${surah.name} · ${surah.transliteration}",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The ayah count is formatted first and then passed as an argument into the meta
                // string, alongside the localized or raw type label.
                Text(
                    stringResource(
                        R.string.index_surah_meta,
                        type,
                        stringResource(R.string.ayah_count, surah.totalVerses),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                stringResource(R.string.index_page_start, surah.pageStart),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun JuzIndexItem(
    juz: JuzInfo,
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
    // Opens at the page where the juz starts, targeting the juz's first surah and ayah rather than
    // ayah 1.
    Surface(
        modifier = Modifier.clickable { onOpenPage(juz.pageStart, juz.start.surahId, juz.start.ayahId) },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.index_juz_title, juz.juz),
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(R.string.index_page_start, juz.pageStart),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun PageIndexItem(
    page: MadaniPage,
    nameOf: Map<Int, String>,
    onOpenPage: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
    // The page opens on its first ayah; a page without ayahs opens with no target (0, 0).
    val first = page.ayahs.firstOrNull()
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpenPage(page.page, first?.surahId ?: 0, first?.ayahId ?: 0) },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.index_page_title, page.page),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // Pages without ayahs show only their number; a surah missing from nameOf is shown by
            // its numeric id instead of a name.
            if (first != null) {
                Text(
                    stringResource(
                        R.string.index_page_start_named,
                        nameOf[first.surahId] ?: first.surahId.toString(),
                        first.ayahId,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
