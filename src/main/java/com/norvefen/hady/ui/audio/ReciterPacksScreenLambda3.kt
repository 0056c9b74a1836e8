package com.norvefen.hady.ui.audio

import androidx.compose.runtime.Composer
import com.norvefen.hady.audio.Reciter

/**
 * Captures one reciter row's state and callbacks so the row can be composed later with a Composer
 * and an Int.
 */
class ReciterPacksScreenLambda3(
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
) : Function2<Composer?, Int?, Unit> {
    /**
     * Both arguments are cast to non-null types, so a null Composer or Int throws here before
     * reciterPacksScreenItem runs.
     */
    override fun invoke(p1: Composer?, p2: Int?) = reciterPacksScreenItem(`$reciter`, `$selected`,
            `$downloaded`, `$total`, `$surahCount`, `$ayahCount`, `$color`, `$busy`, `$busyFull`,
            `$progress`, `$surahId`, `$action1`, `$action2`, `$action3`, `$action4`, `$action5`,
            `$refresh`, `$index`, p1 as Composer, p2 as Int)
}
