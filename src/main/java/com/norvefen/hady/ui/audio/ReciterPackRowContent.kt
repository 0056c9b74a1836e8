package com.norvefen.hady.ui.audio

import androidx.compose.runtime.Composable
import com.norvefen.hady.audio.Reciter

/**
 * Captures one reciter row's state and callbacks so the row can be composed later.
 */
class ReciterPackRowContent(
    val `$reciter`: Reciter,
    val `$selected`: Boolean,
    val `$downloaded`: Int,
    val `$total`: Int,
    val `$surahCount`: Int,
    val `$ayahCount`: Int,
    val `$color`: Long,
    val `$busy`: Boolean,
    val `$busyFull`: Boolean,
    val `$progress`: Pair<Int, Int>,
    val `$surahId`: Int,
    val `$action1`: () -> Unit,
    val `$action2`: () -> Unit,
    val `$action3`: () -> Unit,
    val `$action4`: () -> Unit,
    val `$action5`: () -> Unit,
    val `$refresh`: Int,
    val `$index`: Int
) {
    /**
     * Composes the row: the captured values go to ReciterPackRow in its parameter order
     * (`$color` is the pack size in bytes, `$surahId` the surah of the progress).
     */
    @Composable
    operator fun invoke() = ReciterPackRow(`$reciter`, `$selected`,
            `$downloaded`, `$total`, `$surahCount`, `$ayahCount`, `$color`, `$busy`, `$busyFull`,
            `$progress`, `$surahId`, `$action1`, `$action2`, `$action3`, `$action4`, `$action5`)
}
