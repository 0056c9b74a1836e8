/*
 * Removes one reciter's pack from the offline store, then bumps the refresh counter.
 */
package com.norvefen.hady.ui.audio

import androidx.compose.runtime.MutableState
import com.norvefen.hady.audio.OfflineAudioStore
import com.norvefen.hady.audio.Reciter

internal class ReciterPacksScreenDeleteTilawa(
    val store: OfflineAudioStore,
    val reciter: Reciter,
    val refresh: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        store.deletePack(reciter.id)
        // Runs after deletePack, so state readers see the store as it is after deletion.
        refresh.value += 1
    }
}
