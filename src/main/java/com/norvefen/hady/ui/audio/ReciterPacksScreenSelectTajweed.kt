/*
 * Makes a callback that selects this reciter for MushafMode.TAJWEED through selectReciter, handing
 * it a lambda that bumps refresh.
 */
package com.norvefen.hady.ui.audio

import androidx.compose.runtime.MutableState
import com.norvefen.hady.audio.Reciter
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.MushafMode

internal class ReciterPacksScreenSelectTajweed(
    val reciter: Reciter,
    val prefs: AppPrefs,
    val refresh: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() = selectReciter(prefs, { refresh.value++ }, reciter, MushafMode.TAJWEED)
}
