/*
 * These functions connect the Quran reader's Compose state holders to tafsir lookup and to ayah
 * audio playback. openTafsir looks up a brief tafsir for the position saved in AppPrefs. startAyah
 * and startContinuous both do nothing until the MushafIndex has loaded, then apply the speed and
 * repeat settings and start the controller. Their callbacks write the playing surah and ayah into
 * shared state, save that position to prefs and scroll the pager to its page. This makes the saved
 * position the one openTafsir later reads.
 */
package com.norvefen.hady.ui.quran

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norvefen.hady.R
import com.norvefen.hady.audio.AyahPlaybackController
import com.norvefen.hady.audio.Reciter
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.quran.Surah
import com.norvefen.hady.tafsir.TafsirRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes no ayah argument, so the tafsir shown is for whichever surah and ayah were last saved to
 * prefs, usually the last one played.
 */
internal fun openTafsir(
    scope: CoroutineScope,
    prefs: AppPrefs,
    tafsirRepo: TafsirRepository,
    context: Context,
    tafsirText: MutableState<String?>,
    showTafsir: MutableState<Boolean>,
) {
    scope.launch {
        val s = prefs.lastSurahId
        val a = prefs.lastAyahId
        // A null brief, or an unreadable tafsir asset, shows the missing-tafsir text, so the sheet
        // still opens.
        val brief = runCatching { tafsirRepo.brief(s, a) }.getOrNull()
        // The text is assigned before the flag, so by the time showTafsir turns true it already
        // holds this ayah's brief.
        tafsirText.value = brief ?: context.getString(R.string.tafsir_missing)
        showTafsir.value = true
    }
}

/**
 * Plays from one ayah. Playback moves on to later ayahs only when autoAdvance is set or muallim
 * mode is on.
 */
internal fun startAyah(
    playback: AyahPlaybackController,
    scope: CoroutineScope,
    index: MutableState<MushafIndex?>,
    continuousPlay: MutableState<Boolean>,
    muallim: MutableState<Boolean>,
    muallimRepeats: MutableIntState,
    playbackSpeed: MutableState<Float>,
    repo: QuranRepository,
    reciter: Reciter,
    context: Context,
    audioStatus: MutableState<String?>,
    prefs: AppPrefs,
    playingSurah: MutableIntState,
    playingAyah: MutableIntState,
    isPlaying: MutableState<Boolean>,
    pagerState: PagerState,
    surahId: Int,
    ayahId: Int,
    autoAdvance: Boolean,
) {
    // Page lookups in onScrollTo need the index, so nothing plays until it has loaded.
    val idx = index.value ?: return
    // Starting a single ayah always leaves continuous mode.
    continuousPlay.value = false
    // With muallim on and 3 repeats set, each ayah plays 3 times; with it off, once.
    val repeats = if (muallim.value) muallimRepeats.intValue else 1
    playback.setSpeed(playbackSpeed.value)
    scope.launch {
        // An unknown surah id ends the launch without any status message.
        val surah = repo.getSurah(surahId) ?: return@launch
        playback.play(
            reciter = reciter,
            surah = surah,
            ayahId = ayahId,
            autoAdvance = autoAdvance || muallim.value,
            repeats = repeats,
            onLoading = { status ->
                // Any non-null status means the audio is still loading.
                audioStatus.value = when (status) {
                    // When loading finishes, the status line either announces muallim mode or
                    // clears.
                    null -> if (muallim.value) context.getString(R.string.muallim_active) else null
                    else -> context.getString(R.string.audio_loading)
                }
            },
            onPlayingAyah = { playedAyah ->
                playingSurah.intValue = surahId
                playingAyah.intValue = playedAyah
                // 0 signals the end of playback, not an ayah to remember.
                if (playedAyah > 0) {
                    prefs.lastSurahId = surahId
                    prefs.lastAyahId = playedAyah
                }
            },
            onIsPlaying = { isPlaying.value = it },
            onError = { code ->
                audioStatus.value = when (code) {
                    "audio_error" -> context.getString(R.string.audio_download_fail)
                    else -> code
                }
            },
            onScrollTo = { nextAyah ->
                playingSurah.intValue = surahId
                playingAyah.intValue = nextAyah
                val p = idx.pageOf(surahId, nextAyah)
                // pageOf counts pages from 1, the pager from 0.
                scope.launch { pagerState.animateScrollToPage(p - 1) }
            },
        )
    }
}

/**
 * Plays from the given ayah through every later surah in allSurahs, for as long as the controller
 * keeps going.
 */
internal fun startContinuous(
    playback: AyahPlaybackController,
    reciter: Reciter,
    index: MutableState<MushafIndex?>,
    allSurahs: MutableState<List<Surah>>,
    continuousPlay: MutableState<Boolean>,
    muallim: MutableState<Boolean>,
    muallimRepeats: MutableIntState,
    playbackSpeed: MutableState<Float>,
    context: Context,
    audioStatus: MutableState<String?>,
    prefs: AppPrefs,
    scope: CoroutineScope,
    playingSurah: MutableIntState,
    playingAyah: MutableIntState,
    pagerState: PagerState,
    isPlaying: MutableState<Boolean>,
    surahId: Int,
    ayahId: Int,
) {
    val idx = index.value ?: return
    // An empty surah list returns before continuousPlay is set, so the mode never starts.
    if (allSurahs.value.isEmpty()) return
    // Stays true until playback reaches the end or reports an error.
    continuousPlay.value = true
    val repeats = if (muallim.value) muallimRepeats.intValue else 1
    playback.setSpeed(playbackSpeed.value)
    playback.playToEnd(
        reciter = reciter,
        surahs = allSurahs.value,
        startSurahId = surahId,
        startAyahId = ayahId,
        repeats = repeats,
        onLoading = { status ->
            audioStatus.value = when (status) {
                // Once loading ends, the status shows that continuous play is active rather than
                // clearing.
                null -> context.getString(R.string.audio_play_continuous_active)
                else -> context.getString(R.string.audio_loading)
            }
        },
        onPlaying = { s, a ->
            playingSurah.intValue = s
            playingAyah.intValue = a
            if (s > 0 && a > 0) {
                prefs.lastSurahId = s
                prefs.lastAyahId = a
                val page = idx.pageOf(s, a)
                scope.launch { pagerState.animateScrollToPage(page - 1) }
            } else {
                // Playback reached the end of the Quran.
                continuousPlay.value = false
                // Clearing the status removes the continuous-play message.
                audioStatus.value = null
            }
        },
        onIsPlaying = { isPlaying.value = it },
        onError = { code ->
            continuousPlay.value = false
            audioStatus.value = when (code) {
                "audio_error" -> context.getString(R.string.audio_download_fail)
                else -> code
            }
        },
    )
}
