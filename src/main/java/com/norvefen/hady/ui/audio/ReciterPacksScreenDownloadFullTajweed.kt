/*
 * Binds one reciter and the screen's state holders into a no-argument callback that starts a full
 * download through startFullDownload.
 */
package com.norvefen.hady.ui.audio

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norvefen.hady.audio.Reciter
import com.norvefen.hady.quran.Surah
import kotlinx.coroutines.Job

internal class ReciterPacksScreenDownloadFullTajweed(
    val reciter: Reciter,
    val context: Context,
    val allSurahs: MutableState<List<Surah>>,
    val downloadJob: MutableState<Job?>,
    val busyId: MutableState<String?>,
    val busyFull: MutableState<Boolean>,
    val status: MutableState<String>,
    val progress: MutableState<Pair<Int, Int>?>
) : Function0<Unit> {
    /**
     * allSurahs is read at call time, and each MutableState goes in as a getter or setter lambda,
     * so startFullDownload can swap the job and publish progress.
     */
    override fun invoke() = startFullDownload(context, allSurahs.value, { downloadJob.value },
            { downloadJob.value = it }, { busyId.value = it }, { busyFull.value = it },
            { status.value = it }, { progress.value = it }, reciter)
}
