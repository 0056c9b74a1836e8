/*
 * Plays recitation audio one ayah at a time: each step fetches the ayah's file through the
 * downloader, reports progress through the callbacks, then hands the file to the player. The
 * player's completion callback then repeats the ayah, moves to the next ayah, or ends the surah.
 * The playJob field holds the current step, and both a new play() and stop() cancel it. playToEnd
 * builds on play() through the onSurahComplete hook, chaining into the surah whose id is one
 * higher until none exists. Pause, resume and speed go straight to the player.
 */
package com.norvefen.hady.audio

import com.norvefen.hady.quran.Surah
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AyahPlaybackController(
    private val scope: CoroutineScope,
    private val store: OfflineAudioStore,
    private val downloader: AudioDownloader,
    private val player: QuranAudioPlayer,
) {
    /**
     * Each completion handler replaces this job as it launches the next repeat or ayah, so it
     * always points at the newest step in the chain.
     */
    private var playJob: Job? = null

    fun setSpeed(speed: Float) {
        player.setSpeed(speed)
    }

    // ── Play a single ayah ───────────────────────────────────────────────────
    fun play(
        reciter: Reciter, surah: Surah, ayahId: Int, autoAdvance: Boolean,
        repeats: Int = 1,
        onLoading: (String?) -> Unit, onPlayingAyah: (Int) -> Unit,
        onIsPlaying: (Boolean) -> Unit, onError: (String) -> Unit,
        onScrollTo: (Int) -> Unit, onSurahComplete: (() -> Unit)? = null,
    ) {
        // Cancelling first keeps a single chain in charge of the shared playJob.
        playJob?.cancel()
        playJob = scope.launch {
            // Both counts start equal. The remaining count drops by one on each replay, and the
            // total restores it on advancing. For example, repeats 7 clamps to 5, and repeats 0
            // clamps to 1.
            playInternal(
                reciter, surah, ayahId, autoAdvance,
                repeats.coerceIn(1, 5), repeats.coerceIn(1, 5),
                onLoading, onPlayingAyah, onIsPlaying, onError, onScrollTo, onSurahComplete,
            )
        }
    }

    // ── Play from start ayah to end of surah & beyond ────────────────────────
    fun playToEnd(
        reciter: Reciter, surahs: List<Surah>, startSurahId: Int, startAyahId: Int,
        repeats: Int = 1,
        onLoading: (String?) -> Unit,
        onPlaying: (surahId: Int, ayahId: Int) -> Unit,
        onIsPlaying: (Boolean) -> Unit, onError: (String) -> Unit,
    ) {
        playToEndAdvance(
            surahs, onPlaying, onIsPlaying, reciter, repeats,
            onLoading, onError, startSurahId, startAyahId,
        )
    }

    private fun playToEndAdvance(
        surahs: List<Surah>, onPlaying: (Int, Int) -> Unit, onIsPlaying: (Boolean) -> Unit,
        reciter: Reciter, repeats: Int,
        onLoading: (String?) -> Unit, onError: (String) -> Unit,
        surahId: Int, ayahId: Int,
    ) {
        // An unknown surah id ends playback, reporting (0, 0) and not playing.
        val surah = surahs.find { it.id == surahId } ?: run { onPlaying(0, 0); onIsPlaying(false); return }
        // Starting past the end, such as ayah 8 of a 7-verse surah, moves to ayah 1 of the surah
        // with id + 1, or ends playback if there is none.
        if (ayahId > surah.totalVerses) {
            val next = surahs.find { it.id == surahId + 1 }
            if (next == null) { onPlaying(0, 0); onIsPlaying(false) }
            else playToEndAdvance(surahs, onPlaying, onIsPlaying, reciter, repeats, onLoading, onError, next.id, 1)
            return
        }
        play(
            reciter, surah, ayahId, autoAdvance = true, repeats = repeats,
            onLoading = onLoading,
            onPlayingAyah = { ayah -> onPlaying(surahId, ayah) },
            onIsPlaying = onIsPlaying,
            onError = onError,
            onScrollTo = { ayah -> onPlaying(surahId, ayah) },
            onSurahComplete = {
                val next = surahs.find { it.id == surahId + 1 }
                if (next != null) {
                    // This runs from the last ayah's completion callback, so the next surah starts
                    // only after the previous one finishes.
                    playToEndAdvance(surahs, onPlaying, onIsPlaying, reciter, repeats, onLoading, onError, next.id, 1)
                } else { onPlaying(0, 0); onIsPlaying(false) }
            },
        )
    }

    /**
     * It suspends while ensureAyah obtains the file, and onLoading("loading") stays in effect
     * until then.
     */
    internal suspend fun playInternal(
        reciter: Reciter, surah: Surah, ayahId: Int, autoAdvance: Boolean,
        remainingRepeats: Int, totalRepeats: Int,
        onLoading: (String?) -> Unit, onPlayingAyah: (Int) -> Unit,
        onIsPlaying: (Boolean) -> Unit, onError: (String) -> Unit,
        onScrollTo: (Int) -> Unit, onSurahComplete: (() -> Unit)?,
    ) {
        try {
            onLoading("loading")
            val absoluteAyah = AyahIndex.absolute(surah.id, ayahId)
            val file = downloader.ensureAyah(reciter, surah.id, ayahId, absoluteAyah)
            onLoading(null)
            onPlayingAyah(ayahId)
            onIsPlaying(true)
            onScrollTo(ayahId)
            // On completion: repeat the ayah, advance to the next one, or finish the surah.
            player.playFile(file) {
                onIsPlaying(false)
                // With totalRepeats 3, the ayah plays with remaining counts 3, 2 and 1. At 1 it
                // falls through, and the next ayah starts again at 3.
                if (remainingRepeats > 1) {
                    playJob = scope.launch {
                        playInternal(reciter, surah, ayahId, autoAdvance, remainingRepeats - 1, totalRepeats,
                            onLoading, onPlayingAyah, onIsPlaying, onError, onScrollTo, onSurahComplete)
                    }
                } else if (autoAdvance && ayahId < surah.totalVerses) {
                    playJob = scope.launch {
                        playInternal(reciter, surah, ayahId + 1, true, totalRepeats, totalRepeats,
                            onLoading, onPlayingAyah, onIsPlaying, onError, onScrollTo, onSurahComplete)
                    }
                } else if (autoAdvance) {
                    // After the final ayah, onSurahComplete hands control onward. Without it, ayah
                    // 0 reports that nothing is playing.
                    if (onSurahComplete != null) onSurahComplete() else onPlayingAyah(0)
                } else onPlayingAyah(0)
            }
        } catch (e: CancellationException) {
            // A stop or a newer play() cancelled this chain: not an error, and the newer chain's
            // state must not be cleared.
            throw e
        } catch (e: Exception) {
            // Any failure resets the playing state before reporting. A null message becomes
            // "audio_error".
            onIsPlaying(false)
            onPlayingAyah(0)
            onError(e.message ?: "audio_error")
        }
    }

    fun pause()  { player.pause()  }
    fun resume() { player.resume() }

    /**
     * The job is cancelled and cleared before the player stops, so no queued step can start after
     * stop().
     */
    fun stop() {
        playJob?.cancel()
        playJob = null
        player.stop()
    }
}
