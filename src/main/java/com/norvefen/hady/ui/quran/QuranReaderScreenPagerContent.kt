/*
 * Renders one pager page as a Madani page and decides what a tap on an ayah does from the current
 * mushaf mode held in shared state. Every value passed down is read from its state holder during
 * composition, so changes to font size, mode, revealed keys, playing position or bookmarks
 * recompose the page. Long presses go to toggleBookmark; taps branch by mode.
 */
package com.norvefen.hady.ui.quran

import android.content.Context
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norvefen.hady.audio.AyahPlaybackController
import com.norvefen.hady.audio.Reciter
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.BookmarkStore
import com.norvefen.hady.data.MushafMode
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository
import kotlinx.coroutines.CoroutineScope

internal class QuranReaderScreenPagerContent(private val index: MushafIndex, private val repository: QuranRepository, private val lineHeightSp: Float, private val bookmarks: BookmarkStore, private val playback: AyahPlaybackController, private val scope: CoroutineScope, private val reciter: Reciter, private val context: Context, private val prefs: AppPrefs, private val pagerState: PagerState, private val fontSpState: MutableIntState, private val modeState: MutableState<MushafMode>, private val revealedState: MutableState<Set<String>>, private val playingSurahState: MutableIntState, private val playingAyahState: MutableIntState, private val playingWordState: MutableIntState, private val bookmarkedKeysState: MutableState<Set<String>>, private val indexState: MutableState<MushafIndex?>, private val continuousPlayState: MutableState<Boolean>, private val muallimState: MutableState<Boolean>, private val muallimRepeatsState: MutableIntState, private val playbackSpeedState: MutableState<Float>, private val audioStatusState: MutableState<String?>, private val isPlayingState: MutableState<Boolean>) {
    @Composable
    operator fun PagerScope.invoke(pageIndex: Int) {
        // The pager index starts at 0 and page numbers start at 1, so index 0 is page 1.
        val pageNumber = pageIndex + 1
        val onToggleBookmark = { s: Int, a: Int ->
            toggleBookmark(bookmarks, bookmarkedKeysState, s, a)
        }
        val onAyahClick = { s: Int, a: Int ->
            when (modeState.value) {
                MushafMode.HIFZ -> {
                    // Revealed ayahs are kept as "surah:ayah" keys; surah 2, ayah 255 becomes
                    // "2:255".
                    val k = "$s:$a"
                    val cur = revealedState.value
                    // A key that is already present is removed, and otherwise it is added, and a
                    // new set is assigned rather than the old one being changed.
                    revealedState.value = if (k in cur) cur - k else cur + k
                }
                // Both recitation modes start playback at the tapped ayah, giving startAyah the
                // playback settings, the status and playing states, and the pager state.
                MushafMode.TILAWA, MushafMode.TAJWEED -> startAyah(playback, scope, indexState, continuousPlayState, muallimState, muallimRepeatsState, playbackSpeedState, repository, reciter, context, audioStatusState, prefs, playingSurahState, playingAyahState, isPlayingState, pagerState, s, a, false)
                MushafMode.READING -> {
                    // In reading mode a tap only stores the ayah and this page as the last read
                    // position, with no playback and no reveal.
                    prefs.lastSurahId = s
                    prefs.lastAyahId = a
                    prefs.lastPage = pageNumber
                }
            }
        }
        MadaniPageContent(pageNumber, index, repository, fontSpState.intValue, lineHeightSp, modeState.value, revealedState.value, playingSurahState.intValue, playingAyahState.intValue, playingWordState.intValue, bookmarkedKeysState.value, onToggleBookmark, onAyahClick)
    }
}
