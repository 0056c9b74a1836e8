package com.norvefen.hady.ui.audio

import androidx.compose.runtime.Composable
import com.norvefen.hady.audio.Reciter

/**
 * Captures one reciter row's state and callbacks so the row can be composed later.
 */
class ReciterPackRowContent(
    val reciter: Reciter,
    val selected: Boolean,
    val surahDownloaded: Int,
    val surahTotal: Int,
    val fullDownloaded: Int,
    val fullTotal: Int,
    val packBytes: Long,
    val busy: Boolean,
    val busyFull: Boolean,
    val progress: Pair<Int, Int>,
    val progressSurah: Int,
    val onSelect: () -> Unit,
    val onDownloadSurah: () -> Unit,
    val onDownloadFull: () -> Unit,
    val onCancel: () -> Unit,
    val onDelete: () -> Unit,
    val refresh: Int,
    val index: Int
) {
    /**
     * Composes the row: the captured values go to ReciterPackRow in its parameter order.
     */
    @Composable
    operator fun invoke() = ReciterPackRow(reciter, selected,
            surahDownloaded, surahTotal, fullDownloaded, fullTotal, packBytes, busy, busyFull,
            progress, progressSurah, onSelect, onDownloadSurah, onDownloadFull, onCancel, onDelete)
}
