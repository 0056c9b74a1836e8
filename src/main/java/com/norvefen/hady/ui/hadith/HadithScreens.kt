/*
 * Compose screens for browsing hadith collections and managing the two downloadable offline packs.
 * The home screen loads the catalog and runs a debounced search through one remembered
 * HadithRepository. It also lists each pack with a download, cancel or delete action backed by the
 * repository's pack store and a HadithDownloader. The counter `refresh` ties these together: each
 * download or delete bumps it, which reloads the catalog and reruns the search. startDownload
 * keeps one download job in a shared slot, and only the job still in that slot may clear the busy
 * row. The book screen loads one book by id and lists its hadiths with a share action.
 */
package com.norvefen.hady.ui.hadith

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.hadith.HadithBook
import com.norvefen.hady.hadith.HadithCatalog
import com.norvefen.hady.hadith.HadithDownloader
import com.norvefen.hady.hadith.HadithItem
import com.norvefen.hady.hadith.HadithRepository
import com.norvefen.hady.hadith.OfflineHadithStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts catalog, search and pack management; onOpenBook receives a book id from the built-in list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HadithHomeScreen(onBack: () -> Unit, onOpenBook: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered so recomposition reuses the same repository, and the store and downloader built
    // from it.
    val repo = remember { HadithRepository(context) }
    val store = remember { repo.packStore() }
    val downloader = remember { HadithDownloader(store) }
    val scope = rememberCoroutineScope()
    var catalog by remember { mutableStateOf<HadithCatalog?>(null) }
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<Pair<HadithBook, HadithItem>>>(emptyList()) }
    // Incrementing this restarts every LaunchedEffect keyed on it; its value carries no other
    // meaning.
    var refresh by remember { mutableStateOf(0) }
    // Id of the pack being downloaded, or null when idle; it decides which row shows the cancel
    // button and progress bar.
    var busyId by remember { mutableStateOf<String?>(null) }
    // Bytes done and bytes total from the downloader callback; null makes the bar indeterminate.
    var progress by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    var status by remember { mutableStateOf("") }
    // The single download slot read and written by startDownload and cancelled by the row's cancel
    // button.
    var downloadJob by remember { mutableStateOf<Job?>(null) }

    // Runs on first composition and after every refresh bump, calling invalidate before getCatalog
    // each time.
    LaunchedEffect(refresh) { repo.invalidate(); catalog = repo.getCatalog() }
    // Each new query restarts this effect and cancels the pending delay, so a search only starts
    // after 250 ms without typing; " a " trims to length 1 and clears hits at once.
    LaunchedEffect(query, refresh) {
        val q = query.trim()
        if (q.length < 2) { hits = emptyList(); return@LaunchedEffect }
        delay(250)
        hits = repo.search(q)
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.hadith_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Text(stringResource(R.string.hifz_back))
                }
            },
        )
        // Copied to a local so the null check smart-casts; while it is null only the app bar and a
        // placeholder are drawn.
        val cat = catalog
        if (cat == null) {
            Text("…", modifier = Modifier.padding(24.dp))
            return@Column
        }
        Text(cat.disclaimer, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)

        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(stringResource(R.string.hadith_section_full), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.hadith_packs_hint), Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            // The two packs are fixed ids; each gets a row whether installed or not.
            for (id in listOf(OfflineHadithStore.BUKHARI, OfflineHadithStore.MUSLIM)) {
                val has = store.hasPack(id)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(OfflineHadithStore.displayName(id))
                        if (has) {
                            // Size in decimal megabytes, so 2_500_000 bytes shows as "2.5" with
                            // %.1f in the default locale.
                            val mb = store.packBytes(id) / 1e6
                            Text(stringResource(R.string.hadith_pack_size, String.format("%.1f", mb)),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge)
                        }
                    }
                    when {
                        busyId == id -> OutlinedButton(onClick = { downloadJob?.cancel() }) {
                            Text(stringResource(R.string.audio_download_cancel))
                        }
                        // Deleting bumps refresh so the catalog and search results are reloaded.
                        has -> OutlinedButton(onClick = {
                            store.deletePack(id); refresh++
                            status = context.getString(R.string.hadith_pack_deleted)
                        }) { Text(stringResource(R.string.hadith_pack_delete)) }
                        else -> Button(onClick = {
                            startDownload(scope, { downloadJob }, { downloadJob = it }, downloader, context,
                                { busyId = it }, { status = it }, { progress = it }, { refresh++ }, id)
                        }) { Text(stringResource(R.string.hadith_pack_download)) }
                    }
                }
                if (busyId == id) {
                    val p = progress
                    if (p != null) {
                        // Total is floored at 1 to avoid division by zero; 3_000_000 of 6_000_000
                        // gives 0.5, and a total of 0 divides by 1.
                        val frac = p.first.toFloat() / maxOf(p.second, 1L).toFloat()
                        LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            if (status.isNotBlank()) {
                Text(status, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.primary)
            }
        }

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text(stringResource(R.string.hadith_search)) },
            singleLine = true,
        )

        // Matches the effect's threshold; hits can lag the text by the 250 ms debounce.
        if (query.trim().length >= 2) {
            LazyColumn(Modifier.padding(horizontal = 16.dp)) {
                if (hits.isEmpty()) item { Text(stringResource(R.string.hadith_search_empty)) }
                else items(hits, key = { it.first.id + ":" + it.second.number + ":" + it.second.text.hashCode() }) { (book, h) ->
                    HadithCard(
                        title = "${book.name} ${h.number}",
                        text = h.text,
                    )
                }
            }
        } else {
            // With no active query, the catalog's built-in books are listed, and tapping one
            // passes its id to onOpenBook.
            Text(stringResource(R.string.hadith_section_builtin), Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
            LazyColumn(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(cat.books, key = { it.id }) { book ->
                    Text(book.name, Modifier.clickable { onOpenBook(book.id) })
                }
            }
        }
    }
}

/**
 * A fresh repository is created per load, and the book is reloaded whenever bookId changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HadithBookScreen(bookId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    var book by remember { mutableStateOf<HadithBook?>(null) }
    LaunchedEffect(bookId) {
        book = HadithRepository(context).getBook(bookId)
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(book?.name ?: stringResource(R.string.hadith_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Text(stringResource(R.string.hifz_back))
                }
            },
        )
        // run returns from Column while loading, so the list below only sees a non-null book.
        val b = book ?: run {
            Text("…", modifier = Modifier.padding(24.dp))
            return@Column
        }
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            // Number plus text hash keys each item, so two hadiths sharing a number keep separate
            // keys.
            items(b.hadiths, key = { it.number.toString() + ":" + it.text.hashCode() }) { item ->
                HadithCard(
                    title = "#${item.number}",
                    text = item.text,
                    shareLabel = stringResource(R.string.share_hadith),
                    onShare = { shareHadith(context, item, b.name) },
                )
            }
        }
    }
}

/**
 * Compose state is reached through the getter and setter lambdas, so the coroutine always reads
 * the live job slot rather than a captured value.
 */
private fun startDownload(
    scope: CoroutineScope,
    currentJob: () -> Job?,
    setJob: (Job?) -> Unit,
    downloader: HadithDownloader,
    context: Context,
    setBusy: (String?) -> Unit,
    setStatus: (String) -> Unit,
    setProgress: (Pair<Long, Long>?) -> Unit,
    bump: () -> Unit,
    id: String,
) {
    // Any earlier download is cancelled first; its catch and finally then see a different job in
    // the slot and leave the UI alone.
    currentJob()?.cancel()
    val job = scope.launch {
        // Busy row, empty status and indeterminate progress are set as soon as the coroutine
        // starts.
        setBusy(id); setStatus(""); setProgress(null)
        try {
            // The callback passes done and total bytes, which become the pair the progress bar
            // divides.
            downloader.ensureEdition(id) { d, t -> setProgress(d to t) }
            // Success bumps refresh so hasPack, the size label and the catalog are read again.
            setStatus(context.getString(R.string.hadith_pack_done)); bump()
        } catch (_: CancellationException) {
            // A newer download that replaced this one owns the status, the row and the job slot.
            if (currentJob() === coroutineContext[Job]) setStatus(context.getString(R.string.hadith_pack_cancelled))
        } catch (e: Exception) {
            // The exception's own message is shown when present, otherwise the generic failure
            // string.
            setStatus(e.message ?: context.getString(R.string.hadith_pack_fail))
        } finally {
            // This runs on success, cancel and failure alike, so the row of the current download
            // always drops back to its download or delete button.
            if (currentJob() === coroutineContext[Job]) { setBusy(null); setProgress(null); setJob(null) }
        }
    }
    // Stored so the cancel button and the identity checks inside the coroutine can find this job.
    setJob(job)
}

/**
 * The share line appears only when both label and callback are given; search results pass neither.
 */
@Composable
private fun HadithCard(
    title: String,
    text: String,
    shareLabel: String? = null,
    onShare: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(title, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge)
        Text(text, Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyLarge)
        if (onShare != null && shareLabel != null) {
            Text(shareLabel, modifier = Modifier.padding(top = 8.dp).clickable(onClick = onShare),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Formats book name, number and text into one plain-text body and offers it through the system
 * share chooser.
 */
private fun shareHadith(context: Context, h: HadithItem, bookName: String) {
    // Argument order must match the placeholders in share_hadith_body: book name, number, text.
    val body = context.getString(R.string.share_hadith_body, bookName, h.number, h.text)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, body)
    }
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_hadith)))
}
