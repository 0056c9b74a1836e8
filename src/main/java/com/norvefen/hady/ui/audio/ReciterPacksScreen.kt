/*
 * Shows the offline-audio screen: reciters are listed in a tilawa section and a tajweed section,
 * and each row reports how many ayahs of the current surah and of the whole Quran are stored. Each
 * row offers select, single-surah download, background full-Quran download, cancel and delete.
 * Single-surah downloads run as a coroutine in the composition's scope and are tracked through one
 * Job slot. Full downloads are handed to FullQuranDownloadWorker and followed by polling
 * FullDownloadProgress. Both paths write the same busyId, busyFull, progress and status state, and
 * the top-level helpers reach that state through getter and setter lambdas. Bumping the refresh
 * counter after any change makes the rows recount from the store.
 */
package com.norvefen.hady.ui.audio

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import com.norvefen.hady.audio.AudioDownloader
import com.norvefen.hady.audio.AyahIndex
import com.norvefen.hady.audio.FullDownloadProgress
import com.norvefen.hady.audio.FullQuranDownloadWorker
import com.norvefen.hady.audio.OfflineAudioStore
import com.norvefen.hady.audio.Reciter
import com.norvefen.hady.audio.ReciterCatalog
import com.norvefen.hady.audio.ReciterStyle
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.MushafMode
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.quran.Surah
import com.norvefen.hady.ui.theme.LocalReadingColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * surahId picks the surah whose counts and downloads the rows show; onBack runs only after any
 * active download has been told to cancel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReciterPacksScreen(surahId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // These objects are remembered so they are built once per composition; the downloader writes
    // into the same store that the rows read their counts and sizes from.
    val prefs = remember { AppPrefs(context) }
    val reading = LocalReadingColors.current
    val store = remember { OfflineAudioStore(context) }
    val downloader = remember { AudioDownloader(store) }
    val scope = rememberCoroutineScope()
    // The counter's value is never read for its number; it only serves as an effect key and as a
    // read that forces recomposition.
    var refresh by remember { mutableStateOf(0) }
    var allSurahs by remember { mutableStateOf<List<Surah>>(emptyList()) }
    var surahAyahCount by remember { mutableStateOf(0) }
    var quranTotal by remember { mutableStateOf(0) }
    var status by remember { mutableStateOf("") }
    // Holds the (done, total) ayah counts, or null when the total is not yet known, which shows an
    // indeterminate bar.
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var progressSurah by remember { mutableStateOf(0) }
    // Only one row can be busy at a time, because busyId holds a single reciter id; busyFull tells
    // whether that row's work is the background worker or the in-process job, and cancel uses it
    // to choose its target.
    var busyId by remember { mutableStateOf<String?>(null) }
    var busyFull by remember { mutableStateOf(false) }
    // Holds only the in-process surah job; full downloads leave this slot null.
    var downloadJob by remember { mutableStateOf<Job?>(null) }
    var fullCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }

    // If surahId is not in the list, surahAyahCount stays 0, and that keeps the row's surah button
    // disabled.
    LaunchedEffect(Unit) {
        val surahs = QuranRepository(context).getSurahs()
        AyahIndex.ensure(surahs)
        allSurahs = surahs
        surahAyahCount = surahs.find { it.id == surahId }?.totalVerses ?: 0
        quranTotal = store.totalAyahs(surahs)
    }

    // Recount the full-Quran downloads per reciter once the surah list is known and after every refresh.
    LaunchedEffect(refresh, allSurahs) {
        // The first effect may not have loaded surahs yet; because allSurahs is a key, this effect
        // runs again once the list arrives.
        if (allSurahs.isEmpty()) return@LaunchedEffect
        fullCounts = ReciterCatalog.all.associate { r ->
            r.id to store.countAllDownloaded(r.id, allSurahs)
        }
    }

    // Poll the background full-Quran download progress.
    LaunchedEffect(Unit) {
        // isActive turns false when the effect leaves composition, which ends polling with the
        // screen.
        while (isActive) {
            val bg = FullDownloadProgress.snapshot(context)
            when {
                // While the worker runs, its snapshot takes over the row state; a total of 0
                // becomes null progress, so the bar is indeterminate rather than a divide by zero.
                bg.running && bg.reciterId != null -> {
                    busyId = bg.reciterId
                    busyFull = true
                    progress = if (bg.total > 0) bg.done to bg.total else null
                    progressSurah = bg.surahId
                    status = context.getString(R.string.audio_download_bg_hint)
                }
                // This branch runs once per run, when the screen had a full download marked busy
                // and the worker has stopped. Requiring busyFull keeps the branch from clearing an
                // in-process surah download. It shows the worker's final message if there is one,
                // clears the row and bumps refresh so the full counts are recounted.
                busyFull && busyId != null && !bg.running -> {
                    if (bg.message.isNotBlank()) status = bg.message
                    busyId = null
                    busyFull = false
                    progress = null
                    progressSurah = 0
                    refresh++
                }
            }
            // Progress is sampled every 700 ms, so the bar can lag the worker by up to that long.
            delay(700)
        }
    }

    // Read refresh here so the screen recomposes after selection, deletion and downloads.
    refresh

    Column(
        Modifier
            .fillMaxSize()
            .background(reading.page)
    ) {
        // The back button cancels the current download, worker or job, before leaving, so nothing
        // keeps running without the screen.
        TopAppBar(
            title = { ReciterPacksTitle() },
            navigationIcon = {
                IconButton(
                    onClick = {
                        cancelDownload(context, busyFull, downloadJob)
                        onBack()
                    },
                ) {
                    BackIcon()
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = reading.bar,
                titleContentColor = reading.bismillah,
                navigationIconContentColor = reading.ayahText,
            ),
        )
        Text(
            text = stringResource(R.string.audio_packs_hint),
            color = reading.ayahNumber,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        Text(
            text = stringResource(R.string.audio_full_quran_note),
            color = reading.ayahNumber,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        // weight(1f) gives the list the remaining height, so the status text below stays visible
        // at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { TilawaHeader(reading) }
            // A tilawa row counts as selected only when the current mode is not TAJWEED and the
            // reciter id resolved for that mode matches. The store counts and pack size are
            // queried again on every recomposition.
            items(ReciterCatalog.byStyle(ReciterStyle.TILAWA), key = { it.id }) { reciter ->
                ReciterPackRow(
                    reciter = reciter,
                    selected = prefs.mushafMode != MushafMode.TAJWEED &&
                        ReciterCatalog.byId(prefs.reciterIdFor(prefs.mushafMode)).id == reciter.id,
                    surahDownloaded = store.countDownloaded(reciter.id, surahId, surahAyahCount),
                    surahTotal = surahAyahCount,
                    fullDownloaded = fullCounts[reciter.id] ?: 0,
                    fullTotal = quranTotal,
                    packBytes = store.packBytes(reciter.id),
                    busy = busyId == reciter.id,
                    busyFull = busyFull && busyId == reciter.id,
                    progress = progress.takeIf { busyId == reciter.id },
                    progressSurah = if (busyId == reciter.id) progressSurah else 0,
                    onSelect = {
                        selectReciter(prefs, { refresh++ }, reciter, MushafMode.TILAWA)
                    },
                    onDownloadSurah = {
                        startSurahDownload(
                            scope = scope,
                            downloadJob = { downloadJob },
                            setDownloadJob = { downloadJob = it },
                            downloader = downloader,
                            surahId = surahId,
                            context = context,
                            setBusyId = { busyId = it },
                            setBusyFull = { busyFull = it },
                            setStatus = { status = it },
                            setProgress = { progress = it },
                            surahAyahCount = surahAyahCount,
                            setProgressSurah = { progressSurah = it },
                            bumpRefresh = { refresh++ },
                            reciter = reciter,
                        )
                    },
                    onDownloadFull = {
                        startFullDownload(
                            context = context,
                            allSurahs = allSurahs,
                            downloadJob = { downloadJob },
                            setDownloadJob = { downloadJob = it },
                            setBusyId = { busyId = it },
                            setBusyFull = { busyFull = it },
                            setStatus = { status = it },
                            setProgress = { progress = it },
                            reciter = reciter,
                        )
                    },
                    onCancel = {
                        cancelDownload(context, busyFull, downloadJob)
                    },
                    onDelete = {
                        store.deletePack(reciter.id)
                        refresh++
                    },
                )
            }
            item { TajweedHeader(reading) }
            // Keys get a "t-" prefix so a reciter id that also appears in the tilawa list does not
            // give two items the same key in this LazyColumn.
            items(ReciterCatalog.byStyle(ReciterStyle.TAJWEED), key = { "t-${it.id}" }) { reciter ->
                ReciterPackRow(
                    reciter = reciter,
                    selected = prefs.mushafMode == MushafMode.TAJWEED &&
                        ReciterCatalog.byId(prefs.reciterIdFor(prefs.mushafMode)).id == reciter.id,
                    surahDownloaded = store.countDownloaded(reciter.id, surahId, surahAyahCount),
                    surahTotal = surahAyahCount,
                    fullDownloaded = fullCounts[reciter.id] ?: 0,
                    fullTotal = quranTotal,
                    packBytes = store.packBytes(reciter.id),
                    busy = busyId == reciter.id,
                    busyFull = busyFull && busyId == reciter.id,
                    progress = progress.takeIf { busyId == reciter.id },
                    progressSurah = if (busyId == reciter.id) progressSurah else 0,
                    onSelect = {
                        selectReciter(prefs, { refresh++ }, reciter, MushafMode.TAJWEED)
                    },
                    onDownloadSurah = {
                        startSurahDownload(
                            scope = scope,
                            downloadJob = { downloadJob },
                            setDownloadJob = { downloadJob = it },
                            downloader = downloader,
                            surahId = surahId,
                            context = context,
                            setBusyId = { busyId = it },
                            setBusyFull = { busyFull = it },
                            setStatus = { status = it },
                            setProgress = { progress = it },
                            surahAyahCount = surahAyahCount,
                            setProgressSurah = { progressSurah = it },
                            bumpRefresh = { refresh++ },
                            reciter = reciter,
                        )
                    },
                    onDownloadFull = {
                        startFullDownload(
                            context = context,
                            allSurahs = allSurahs,
                            downloadJob = { downloadJob },
                            setDownloadJob = { downloadJob = it },
                            setBusyId = { busyId = it },
                            setBusyFull = { busyFull = it },
                            setStatus = { status = it },
                            setProgress = { progress = it },
                            reciter = reciter,
                        )
                    },
                    onCancel = {
                        cancelDownload(context, busyFull, downloadJob)
                    },
                    onDelete = {
                        store.deletePack(reciter.id)
                        refresh++
                    },
                )
            }
        }
        // Status is empty until a download starts, finishes or fails, so the text takes no space
        // before that.
        if (status.isNotBlank()) {
            Text(
                status,
                color = reading.bismillah,
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}

/**
 * Stores the reciter under the chosen mode and then switches the mode, so the selected highlight
 * moves to this row. Every mode other than TAJWEED writes the tilawa slot. Bumping refresh makes
 * the screen recompose and read the prefs again.
 */
internal fun selectReciter(
    prefs: AppPrefs,
    bumpRefresh: () -> Unit,
    reciter: Reciter,
    mode: MushafMode,
) {
    when (mode) {
        MushafMode.TAJWEED -> prefs.tajweedReciterId = reciter.id
        else -> prefs.tilawaReciterId = reciter.id
    }
    prefs.mushafMode = mode
    bumpRefresh()
}

internal fun startSurahDownload(
    scope: CoroutineScope,
    downloadJob: () -> Job?,
    setDownloadJob: (Job?) -> Unit,
    downloader: AudioDownloader,
    surahId: Int,
    context: Context,
    setBusyId: (String?) -> Unit,
    setBusyFull: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    setProgress: (Pair<Int, Int>?) -> Unit,
    surahAyahCount: Int,
    setProgressSurah: (Int) -> Unit,
    bumpRefresh: () -> Unit,
    reciter: Reciter,
) {
    // Cancelling only requests a stop. The old job's catch and finally blocks run later, when the
    // slot normally holds the new job, so the identity checks below keep the old job from clearing
    // the new one's state.
    downloadJob()?.cancel()
    val job = scope.launch {
        setBusyId(reciter.id)
        setBusyFull(false)
        setStatus("")
        setProgress(null)
        try {
            // absoluteOf turns an ayah number within the surah into its absolute index through
            // AyahIndex, which the screen's first effect prepared with ensure.
            downloader.downloadSurah(
                reciter = reciter,
                surahId = surahId,
                ayahCount = surahAyahCount,
                absoluteOf = { AyahIndex.absolute(surahId, it) },
                onProgress = { done, total -> setProgress(done to total) },
            )
            setStatus(context.getString(R.string.audio_download_done))
        } catch (_: CancellationException) {
            // A newer download that replaced this one owns the status, the row and the job slot.
            if (downloadJob() === coroutineContext[Job]) setStatus(context.getString(R.string.audio_download_cancelled))
        } catch (e: Exception) {
            // Any other failure shows the exception message, or a generic failure text when the
            // message is null.
            setStatus(e.message ?: context.getString(R.string.audio_download_fail))
        } finally {
            // Only the job that still owns the slot resets the shared row state. A job replaced by
            // a surah download or by startFullDownload, which nulls the slot, leaves that state to
            // its successor.
            if (downloadJob() === coroutineContext[Job]) {
                setBusyId(null)
                setBusyFull(false)
                setProgress(null)
                setProgressSurah(0)
                setDownloadJob(null)
            }
            // refresh is bumped even for a replaced or failed job, so ayahs saved before the stop
            // still show up in the counts.
            bumpRefresh()
        }
    }
    // The slot is set right after launch, so a second tap cancels this job through downloadJob().
    setDownloadJob(job)
}

internal fun startFullDownload(
    context: Context,
    allSurahs: List<Surah>,
    downloadJob: () -> Job?,
    setDownloadJob: (Job?) -> Unit,
    setBusyId: (String?) -> Unit,
    setBusyFull: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    setProgress: (Pair<Int, Int>?) -> Unit,
    reciter: Reciter,
) {
    // Does nothing until surahs are loaded, because the button is reachable before the first
    // effect finishes.
    if (allSurahs.isEmpty()) return
    // The in-process job is cancelled and its slot cleared. Its finally block then sees a null
    // slot and leaves alone the busy state set just below.
    downloadJob()?.cancel()
    setDownloadJob(null)
    setBusyId(reciter.id)
    setBusyFull(true)
    setStatus(context.getString(R.string.audio_download_bg_hint))
    setProgress(null)
    // After enqueueing, progress reaches the screen only through the polling effect.
    FullQuranDownloadWorker.enqueue(context, reciter.id)
}

/**
 * The target follows busyFull: a worker run is cancelled through WorkManager-side cancel and
 * cleared later by the poller, while a surah job is cancelled directly.
 */
internal fun cancelDownload(
    context: Context,
    busyFull: Boolean,
    downloadJob: Job?,
) {
    if (busyFull) {
        FullQuranDownloadWorker.cancel(context)
    } else {
        // The cancelled job still owns the slot, so its catch block shows the cancelled status and
        // its finally block clears the row.
        downloadJob?.cancel()
    }
}

@Composable
internal fun ReciterPackRow(
    reciter: Reciter,
    selected: Boolean,
    surahDownloaded: Int,
    surahTotal: Int,
    fullDownloaded: Int,
    fullTotal: Int,
    packBytes: Long,
    busy: Boolean,
    busyFull: Boolean,
    progress: Pair<Int, Int>?,
    progressSurah: Int,
    onSelect: () -> Unit,
    onDownloadSurah: () -> Unit,
    onDownloadFull: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    val reading = LocalReadingColors.current
    // An unknown total of 0 never counts as complete, so the full button stays in its not-complete
    // state until totals load.
    val fullComplete = fullTotal > 0 && fullDownloaded >= fullTotal
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) reading.bismillah.copy(alpha = 0.15f)
                else reading.bar,
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onSelect)
            .padding(12.dp),
    ) {
        Text(reciter.nameAr, color = reading.ayahText, style = MaterialTheme.typography.titleLarge)
        Text(
            text = stringResource(
                R.string.audio_surah_progress,
                surahDownloaded,
                surahTotal,
            ),
            color = reading.ayahNumber,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = stringResource(
                R.string.audio_full_progress,
                fullDownloaded,
                fullTotal,
            ),
            color = reading.ayahNumber,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 2.dp),
        )
        if (packBytes > 0L) {
            Text(
                text = stringResource(R.string.audio_pack_size, formatBytes(packBytes)),
                color = reading.ayahNumber,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        if (busy) {
            val p = progress
            // coerceAtLeast(1) guards the division; for example (5, 20) gives 0.25.
            val fraction = p?.let { (done, total) ->
                done.toFloat() / total.coerceAtLeast(1)
            }
            if (fraction != null) {
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            } else {
                // With no progress pair yet, an indeterminate bar shows that work has started.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            }
            if (p != null) {
                // The detailed label with the surah number appears only for full downloads that
                // report a surah above 0; otherwise it reads like "5/20".
                val label = if (busyFull && progressSurah > 0) {
                    stringResource(R.string.audio_full_progress_detail, p.first, p.second, progressSurah)
                } else {
                    "${p.first}/${p.second}"
                }
                Text(label, color = reading.ayahNumber, modifier = Modifier.padding(top = 4.dp))
            }
        }
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (busy) {
                OutlinedButton(onClick = onCancel) { CancelLabel() }
            } else {
                // Disabled while surahTotal is 0, which means either that the load has not
                // finished or that the surah was not found.
                Button(onClick = onDownloadSurah, enabled = surahTotal > 0) { SurahLabel() }
                // Disabled when the total is unknown or everything is stored; the label changes to
                // resume once any ayah of the full set is present.
                Button(
                    onClick = onDownloadFull,
                    enabled = fullTotal > 0 && !fullComplete,
                ) {
                    Text(
                        if (fullDownloaded > 0) {
                            stringResource(R.string.audio_download_full_resume)
                        } else {
                            stringResource(R.string.audio_download_full_bg)
                        },
                    )
                }
                // Delete is enabled when either count shows stored ayahs; packBytes does not
                // affect it.
                OutlinedButton(
                    onClick = onDelete,
                    enabled = surahDownloaded > 0 || fullDownloaded > 0,
                ) { DeleteLabel() }
            }
        }
        if (fullComplete) {
            Text(
                stringResource(R.string.audio_full_complete),
                color = reading.bismillah,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/**
 * The small label composables below each wrap one string resource.
 */
@Composable
private fun ReciterPacksTitle() = Text(stringResource(R.string.audio_packs_title))

/**
 * contentDescription lets screen readers announce the back action, using the hifz_back string.
 */
@Composable
private fun BackIcon() =
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.hifz_back))

@Composable
private fun CancelLabel() = Text(stringResource(R.string.audio_download_cancel))

@Composable
private fun SurahLabel() = Text(stringResource(R.string.audio_download_surah))

@Composable
private fun DeleteLabel() = Text(stringResource(R.string.audio_delete_pack))

/**
 * Uses decimal units: 1_500_000 reaches the MB branch and prints "2 MB" because %.0f rounds 1.5
 * half-up, and 2_340_000_000 prints "2.3 GB". String.format uses the default locale, so the
 * decimal separator can be a comma.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_000_000_000 -> String.format("%.1f GB", bytes / 1_000_000_000.0)
    bytes >= 1_000_000 -> String.format("%.0f MB", bytes / 1_000_000.0)
    bytes >= 1_000 -> String.format("%.0f KB", bytes / 1_000.0)
    else -> "$bytes B"
}
