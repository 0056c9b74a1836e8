/*
 * Binds a reciter, a fixed surah id and the screen's state into a no-argument callback that starts
 * that surah's download through startSurahDownload, using the given scope and downloader.
 */
package com.norvefen.hady.ui.audio

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norvefen.hady.audio.AudioDownloader
import com.norvefen.hady.audio.Reciter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ReciterPacksScreenDownloadSurahTajweed(
    val reciter: Reciter,
    val scope: CoroutineScope,
    val downloadJob: MutableState<Job?>,
    val downloader: AudioDownloader,
    val surahId: Int,
    val context: Context,
    val busyId: MutableState<String?>,
    val busyFull: MutableState<Boolean>,
    val status: MutableState<String>,
    val progress: MutableState<Pair<Int, Int>?>,
    val surahAyahCount: MutableState<Int>,
    val progressSurah: MutableState<Int>,
    val refresh: MutableState<Int>
) : Function0<Unit> {
    /**
     * surahAyahCount is read once per call and passed as a plain Int, the other states go in as
     * lambdas, and the final lambda increments refresh so readers recompose.
     */
    override fun invoke() = startSurahDownload(scope, { downloadJob.value },
            { downloadJob.value = it }, downloader, surahId, context,
            { busyId.value = it }, { busyFull.value = it }, { status.value = it },
            { progress.value = it }, surahAyahCount.value, { progressSurah.value = it },
            { refresh.value++ }, reciter)
}
