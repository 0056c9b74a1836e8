package com.norvefen.hady.ui.quran

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norvefen.hady.R
import com.norvefen.hady.audio.AyahPlaybackController
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.BookmarkStore
import com.norvefen.hady.data.MushafMode
import com.norvefen.hady.data.MushafPageStyle
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.quran.Surah
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getPageStyle(pageStyle: MutableState<MushafPageStyle>): MushafPageStyle = pageStyle.value

private fun setPageStyle(pageStyle: MutableState<MushafPageStyle>, style: MushafPageStyle) {
    pageStyle.value = style
}

private fun getIndex(index: MutableState<MushafIndex?>): MushafIndex? = index.value

private fun setIndex(index: MutableState<MushafIndex?>, value: MushafIndex?) {
    index.value = value
}

private fun getAllSurahs(allSurahs: MutableState<List<Surah>>): List<Surah> = allSurahs.value

private fun setAllSurahs(allSurahs: MutableState<List<Surah>>, list: List<Surah>) {
    allSurahs.value = list
}

private fun getFontSp(fontSp: MutableIntState): Int = fontSp.intValue

private fun setFontSp(fontSp: MutableIntState, value: Int) {
    fontSp.intValue = value
}

private fun getMode(mode: MutableState<MushafMode>): MushafMode = mode.value

private fun setMode(mode: MutableState<MushafMode>, value: MushafMode) {
    mode.value = value
}

private fun getRevealed(revealed: MutableState<Set<String>>): Set<String> = revealed.value

private fun setRevealed(revealed: MutableState<Set<String>>, set: Set<String>) {
    revealed.value = set
}

private fun getPlayingSurah(playingSurah: MutableIntState): Int = playingSurah.intValue

private fun setPlayingSurah(playingSurah: MutableIntState, value: Int) {
    playingSurah.intValue = value
}

private fun getPlayingAyah(playingAyah: MutableIntState): Int = playingAyah.intValue

private fun setPlayingAyah(playingAyah: MutableIntState, value: Int) {
    playingAyah.intValue = value
}

private fun getPlayingWord(playingWord: MutableIntState): Int = playingWord.intValue

private fun setPlayingWord(playingWord: MutableIntState, value: Int) {
    playingWord.intValue = value
}

private fun getIsPlaying(isPlaying: MutableState<Boolean>): Boolean = isPlaying.value

private fun setIsPlaying(isPlaying: MutableState<Boolean>, value: Boolean) {
    isPlaying.value = value
}

private fun getContinuousPlay(continuousPlay: MutableState<Boolean>): Boolean = continuousPlay.value

private fun setContinuousPlay(continuousPlay: MutableState<Boolean>, value: Boolean) {
    continuousPlay.value = value
}

private fun getAudioStatus(audioStatus: MutableState<String?>): String? = audioStatus.value

private fun setAudioStatus(audioStatus: MutableState<String?>, value: String?) {
    audioStatus.value = value
}

private fun getBookmarkedKeys(bookmarkedKeys: MutableState<Set<String>>): Set<String> = bookmarkedKeys.value

private fun setBookmarkedKeys(bookmarkedKeys: MutableState<Set<String>>, set: Set<String>) {
    bookmarkedKeys.value = set
}

private fun getChromeVisible(chromeVisible: MutableState<Boolean>): Boolean = chromeVisible.value

private fun setChromeVisible(chromeVisible: MutableState<Boolean>, value: Boolean) {
    chromeVisible.value = value
}

private fun getShowJump(showJump: MutableState<Boolean>): Boolean = showJump.value

private fun setShowJump(showJump: MutableState<Boolean>, value: Boolean) {
    showJump.value = value
}

private fun getShowTafsir(showTafsir: MutableState<Boolean>): Boolean = showTafsir.value

private fun setShowTafsir(showTafsir: MutableState<Boolean>, value: Boolean) {
    showTafsir.value = value
}

private fun getShowIntegrityTip(showIntegrityTip: MutableState<Boolean>): Boolean = showIntegrityTip.value

private fun setShowIntegrityTip(showIntegrityTip: MutableState<Boolean>, value: Boolean) {
    showIntegrityTip.value = value
}

private fun getTafsirText(tafsirText: MutableState<String?>): String? = tafsirText.value

private fun setTafsirText(tafsirText: MutableState<String?>, value: String?) {
    tafsirText.value = value
}

private fun getTitleSurah(titleSurah: MutableState<String>): String = titleSurah.value

private fun setTitleSurah(titleSurah: MutableState<String>, value: String) {
    titleSurah.value = value
}

private fun getPlaybackSpeed(playbackSpeed: MutableState<Float>): Float = playbackSpeed.value

private fun setPlaybackSpeed(playbackSpeed: MutableState<Float>, value: Float) {
    playbackSpeed.value = value
}

private fun getMuallim(muallim: MutableState<Boolean>): Boolean = muallim.value

private fun setMuallim(muallim: MutableState<Boolean>, value: Boolean) {
    muallim.value = value
}

private fun getMuallimRepeats(muallimRepeats: MutableIntState): Int = muallimRepeats.intValue

private fun setMuallimRepeats(muallimRepeats: MutableIntState, value: Int) {
    muallimRepeats.intValue = value
}

private fun getShowMoreModes(showMoreModes: MutableState<Boolean>): Boolean = showMoreModes.value

private fun setShowMoreModes(showMoreModes: MutableState<Boolean>, value: Boolean) {
    showMoreModes.value = value
}

private fun reloadBookmarks(bookmarks: BookmarkStore, bookmarkedKeys: MutableState<Set<String>>) {
    // Keys take the form "surahId:ayahId", for example "2:255", and must match the form used for
    // lookups elsewhere.
    setBookmarkedKeys(bookmarkedKeys, bookmarks.all().map { "${it.surahId}:${it.ayahId}" }.toSet())
}

private fun toggleBookmark(
    bookmarks: BookmarkStore,
    bookmarkedKeys: MutableState<Set<String>>,
    surahId: Int,
    ayahId: Int,
) {
    bookmarks.toggle(surahId, ayahId)
    // The set is rebuilt from the store after the toggle, so it reflects what the store actually
    // holds.
    reloadBookmarks(bookmarks, bookmarkedKeys)
}

private fun currentSurahId(
    pagerState: PagerState,
    prefs: AppPrefs,
    index: MutableState<MushafIndex?>,
): Int {
    // The pager counts from zero and mushaf pages count from one, so pager page 0 is page 1.
    val pageNumber = pagerState.currentPage + 1
    // Falls back to the last read surah when the index is still null or the page has no ayahs.
    return getIndex(index)?.page(pageNumber)?.ayahs?.firstOrNull()?.surahId ?: prefs.lastSurahId
}

private fun changeFont(
    prefs: AppPrefs,
    fontSp: MutableIntState,
    delta: Int,
) {
    // The size is clamped to 18..42 sp. For example, 40 + 4 gives 42, and 20 - 4 gives 18.
    val next = (getFontSp(fontSp) + delta).coerceIn(18, 42)
    setFontSp(fontSp, next)
    // The clamped value is the one persisted, so a stored size never leaves the range.
    prefs.quranFontSp = next
}

private fun applyMode(
    prefs: AppPrefs,
    playback: AyahPlaybackController,
    mode: MutableState<MushafMode>,
    revealed: MutableState<Set<String>>,
    isPlaying: MutableState<Boolean>,
    continuousPlay: MutableState<Boolean>,
    playingSurah: MutableIntState,
    playingAyah: MutableIntState,
    newMode: MushafMode,
) {
    setMode(mode, newMode)
    prefs.mushafMode = newMode
    // Entering HIFZ clears the revealed set, so each switch into it starts with nothing revealed.
    if (newMode == MushafMode.HIFZ) {
        setRevealed(revealed, emptySet())
    }
    // Only TILAWA and TAJWEED keep audio running. Every other mode stops playback and resets the
    // playing surah and ayah to 0, so the audio state matches the silent mode.
    if (newMode != MushafMode.TILAWA && newMode != MushafMode.TAJWEED) {
        playback.stop()
        setIsPlaying(isPlaying, false)
        setContinuousPlay(continuousPlay, false)
        setPlayingSurah(playingSurah, 0)
        setPlayingAyah(playingAyah, 0)
    }
}

// Surah and ayah of the first ayah on the current page, falling back to the last read position.
private fun currentAyahOnPage(
    pagerState: PagerState,
    prefs: AppPrefs,
    index: MutableState<MushafIndex?>,
): Pair<Int, Int> {
    // Uses the same zero-to-one page offset as currentSurahId.
    val pageNumber = pagerState.currentPage + 1
    val first = getIndex(index)?.page(pageNumber)?.ayahs?.firstOrNull()
    // Surah and ayah fall back separately, so a page without ayahs yields the stored pair.
    return (first?.surahId ?: prefs.lastSurahId) to (first?.ayahId ?: prefs.lastAyahId)
}

private fun quickBookmark(
    prefs: AppPrefs,
    bookmarks: BookmarkStore,
    context: Context,
    pagerState: PagerState,
    index: MutableState<MushafIndex?>,
    bookmarkedKeys: MutableState<Set<String>>,
    audioStatus: MutableState<String?>,
) {
    // The last read position is used only when both ids are positive. Otherwise the first ayah of
    // the visible page is used, which can itself fall back to the stored ids.
    val (surahId, ayahId) = if (prefs.lastSurahId > 0 && prefs.lastAyahId > 0) {
        prefs.lastSurahId to prefs.lastAyahId
    } else {
        currentAyahOnPage(pagerState, prefs, index)
    }
    // This adds rather than toggles, so a repeated quick bookmark keeps the ayah bookmarked
    // instead of removing it.
    bookmarks.add(surahId, ayahId)
    reloadBookmarks(bookmarks, bookmarkedKeys)
    setAudioStatus(audioStatus, context.getString(R.string.bookmark_added_quick))
}

private fun shareCurrentAyah(
    scope: CoroutineScope,
    prefs: AppPrefs,
    repo: QuranRepository,
    context: Context,
) {
    scope.launch {
        // Shares the last read position, not the ayah on the visible page.
        val sid = prefs.lastSurahId
        val aid = prefs.lastAyahId
        // A missing surah, verse or text ends the share without any message to the user.
        val surah = repo.getSurah(sid) ?: return@launch
        val verse = surah.verses.firstOrNull { it.id == aid } ?: return@launch
        val text = verse.text ?: return@launch
        val body = context.getString(R.string.share_ayah_body, surah.name, aid, text)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // The chooser lets the user pick the receiving app each time instead of reusing a default.
        context.startActivity(
            Intent.createChooser(send, context.getString(R.string.share_ayah))
        )
    }
}
