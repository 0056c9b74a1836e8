/*
 * Builds the Quran reader's top-bar row of icon buttons and the small state changes behind them.
 * The caller owns every MutableState passed in. Some buttons flip one flag directly (jump,
 * fullscreen, page style), while helpers such as toggleQuickBookmark write audioStatus and
 * bookmarkedKeys, and openTafsirWithLoading writes tafsirText before showTafsir. Position helpers
 * clamp the pager page to the loaded MushafIndex and read that page's first ayah, while the share
 * and tafsir helpers here use the last-read surah and ayah from AppPrefs. Style and font changes
 * update state first, then persist that value.
 */
package com.norvefen.hady.ui.quran

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material.icons.outlined.Pin
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.norvefen.hady.R
import com.norvefen.hady.audio.AyahPlaybackController
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.BookmarkStore
import com.norvefen.hady.data.MushafPageStyle
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.tafsir.TafsirRepository
import com.norvefen.hady.ui.theme.LocalReadingColors
import com.norvefen.hady.ui.theme.ReadingColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The top bar calls the fuller helpers of QuranReaderScreen.kt and QuranReaderActions.kt
// (currentSurahId, quickBookmark, shareCurrentAyah, openTafsir, changeFont); these variants stay
// private to this file.

private fun currentSurahIdByPager(
    pagerState: PagerState,
    prefs: AppPrefs,
    index: MutableState<MushafIndex?>,
): Int {
    // Yields the surah of the first ayah on the visible page, or 0 when the index has not loaded,
    // the page is missing or the page has no ayahs.
    return run {
        // The order matters: coerceIn would throw if pageCount were 0 (max -1 < min 0). Capping
        // first and then raising to 0 gives page 0 in that case.
        val p = pagerState.currentPage.coerceAtMost((index.value?.pageCount ?: 0) - 1).coerceAtLeast(0)
        // The pager is zero-based and page() is given p + 1: with pageCount 604, currentPage 5
        // looks up page 6, and a currentPage of 700 is capped to 603 and looks up page 604.
        index.value?.page(p + 1)?.ayahs?.firstOrNull()?.surahId
    } ?: 0
}

/**
 * Toggles the bookmark on the first ayah of the visible page, reports the outcome through
 * audioStatus and then rebuilds bookmarkedKeys.
 */
private fun toggleQuickBookmark(
    prefs: AppPrefs,
    bookmarks: BookmarkStore,
    context: Context,
    pagerState: PagerState,
    index: MutableState<MushafIndex?>,
    bookmarkedKeys: MutableState<Set<String>>,
    audioStatus: MutableState<String?>,
) {
    // Same clamp as currentSurahIdByPager, so an out-of-range pager page still maps to the last
    // indexed page.
    val p = pagerState.currentPage.coerceAtMost((index.value?.pageCount ?: 0) - 1).coerceAtLeast(0)
    // With no index or an empty page there is nothing to toggle, so it returns before touching the
    // store or the status text.
    val ayah = index.value?.page(p + 1)?.ayahs?.firstOrNull() ?: return
    if (bookmarks.isBookmarked(ayah.surahId, ayah.ayahId)) {
        bookmarks.remove(ayah.surahId, ayah.ayahId)
        audioStatus.value = context.getString(R.string.bookmark_remove)
    } else {
        bookmarks.add(ayah.surahId, ayah.ayahId)
        audioStatus.value = context.getString(R.string.bookmark_added_quick)
    }
    // Rebuilt from bookmarks.all() after each change rather than patched, so the keys follow the
    // store; surah 2, ayah 255 becomes "2:255".
    bookmarkedKeys.value = bookmarks.all().mapTo(HashSet()) { "${it.surahId}:${it.ayahId}" }
}

/**
 * Shares the last-read ayah from prefs, not the visible pager page, as plain text followed by a
 * signature line.
 */
private fun shareLastAyahText(
    scope: CoroutineScope,
    prefs: AppPrefs,
    repo: QuranRepository,
    context: Context,
) {
    scope.launch {
        // If the surah or the verse cannot be found, orEmpty leaves only the separator and
        // signature in the shared text.
        val arabic = repo.getSurah(prefs.lastSurahId)?.verses?.firstOrNull { it.id == prefs.lastAyahId }?.text.orEmpty()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$arabic\n\n— hady")
        }
        // Wrapping the intent in createChooser shows the share sheet each time instead of going
        // straight to a remembered default app.
        context.startActivity(Intent.createChooser(intent, null))
    }
}

/**
 * Loads the brief tafsir for the last-read ayah and raises showTafsir only once text is in place.
 */
private fun openTafsirWithLoading(
    scope: CoroutineScope,
    prefs: AppPrefs,
    tafsirRepo: TafsirRepository,
    context: Context,
    tafsirText: MutableState<String?>,
    showTafsir: MutableState<Boolean>,
) {
    scope.launch {
        // The loading text replaces any earlier tafsir before brief() runs, so a previous ayah's
        // text is not left showing during the load.
        tafsirText.value = context.getString(R.string.audio_loading)
        // Any failure from brief() becomes the "unavailable" message instead of escaping the
        // coroutine.
        tafsirText.value = runCatching {
            tafsirRepo.brief(prefs.lastSurahId, prefs.lastAyahId)
        }.getOrElse {
            context.getString(R.string.tafsir_missing)
        }
        // Set only after the result or the fallback has been written, so the flag never turns on
        // before the load ends.
        showTafsir.value = true
    }
}

/**
 * Steps the font size, keeps it within AppPrefs.MIN_FONT_SP..MAX_FONT_SP and saves the clamped
 * value; a step past either bound leaves the size at that bound.
 */
private fun changeFontStepped(
    prefs: AppPrefs,
    fontSp: MutableIntState,
    delta: Int,
) {
    fontSp.intValue = (fontSp.intValue + delta).coerceIn(AppPrefs.MIN_FONT_SP, AppPrefs.MAX_FONT_SP)
    // Saved from fontSp after clamping, so prefs and the on-screen size hold the same number.
    prefs.quranFontSp = fontSp.intValue
}

/**
 * Hands the surah id for the current reading position to the caller's audio-pack navigation.
 */
internal fun openAudioPacks(
    onOpenAudioPacks: (Int) -> Unit,
    pagerState: PagerState,
    prefs: AppPrefs,
    index: MutableState<MushafIndex?>,
) {
    onOpenAudioPacks(currentSurahId(pagerState, prefs, index))
}

/**
 * Only DAY becomes NIGHT; any other style becomes DAY, and the new value is written to prefs after
 * the state changes.
 */
internal fun togglePageStyle(prefs: AppPrefs, pageStyle: MutableState<MushafPageStyle>) {
    pageStyle.value = if (pageStyle.value == MushafPageStyle.DAY) {
        MushafPageStyle.NIGHT
    } else {
        MushafPageStyle.DAY
    }
    prefs.mushafPageStyle = pageStyle.value
}

/**
 * Top-bar actions for the Quran reader. Every icon uses the reading header (bismillah) ink.
 */
@Composable
internal fun RowScope.QuranTopBarActions(
    playback: AyahPlaybackController,
    onBack: () -> Unit,
    prefs: AppPrefs,
    pagerState: PagerState,
    bookmarks: BookmarkStore,
    context: Context,
    scope: CoroutineScope,
    repo: QuranRepository,
    tafsirRepo: TafsirRepository,
    onOpenAudioPacks: (Int) -> Unit,
    onOpenBookmarks: () -> Unit,
    reading: ReadingColors,
    index: MutableState<MushafIndex?>,
    bookmarkedKeys: MutableState<Set<String>>,
    audioStatus: MutableState<String?>,
    tafsirText: MutableState<String?>,
    showTafsir: MutableState<Boolean>,
    showJump: MutableState<Boolean>,
    pageStyle: MutableState<MushafPageStyle>,
    chromeVisible: MutableState<Boolean>,
    fontSp: MutableIntState,
) {
    // remember keyed on playback and onBack keeps one click lambda across recompositions until
    // either input changes; the other buttons follow the same pattern with their own keys.
    IconButton(onClick = remember(playback, onBack) { { playback.stop(); onBack() } }) {
        // Icons take their tint from LocalReadingColors, while the font-size text below uses the
        // reading parameter.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.reader_back_index), tint = LocalReadingColors.current.bismillah)
    }
    // index, bookmarkedKeys and audioStatus go in as state holders rather than values, so the
    // helper sees their contents at click time.
    IconButton(onClick = remember(prefs, pagerState, bookmarks, context) { {
        quickBookmark(prefs, bookmarks, context, pagerState, index, bookmarkedKeys, audioStatus)
    } }) {
        Icon(Icons.Outlined.BookmarkAdd, stringResource(R.string.bookmark_quick), tint = LocalReadingColors.current.bismillah)
    }
    IconButton(onClick = remember(scope, prefs, repo, context) { {
        shareCurrentAyah(scope, prefs, repo, context)
    } }) {
        Icon(Icons.Outlined.Share, stringResource(R.string.share_ayah), tint = LocalReadingColors.current.bismillah)
    }
    IconButton(onClick = remember(scope, prefs, tafsirRepo, context) { {
        openTafsir(scope, prefs, tafsirRepo, context, tafsirText, showTafsir)
    } }) {
        Icon(Icons.AutoMirrored.Outlined.MenuBook, stringResource(R.string.tafsir_action), tint = LocalReadingColors.current.bismillah)
    }
    // Only raises showJump; nothing in this row lowers it again.
    IconButton(onClick = remember { { showJump.value = true } }) {
        Icon(Icons.Outlined.Pin, stringResource(R.string.jump_action), tint = LocalReadingColors.current.bismillah)
    }
    IconButton(onClick = remember(prefs) { { togglePageStyle(prefs, pageStyle) } }) {
        Icon(
            imageVector = if (pageStyle.value == MushafPageStyle.DAY) {
                Icons.Outlined.DarkMode
            } else {
                Icons.Outlined.WbSunny
            },
            contentDescription = stringResource(
                if (pageStyle.value == MushafPageStyle.DAY) R.string.mushaf_page_night else R.string.mushaf_page_day
            ),
            tint = LocalReadingColors.current.bismillah,
        )
    }
    // Only clears chromeVisible; nothing in this row sets it back to true.
    IconButton(onClick = remember { { chromeVisible.value = false } }) {
        Icon(Icons.Outlined.FullscreenExit, stringResource(R.string.fullscreen_enter), tint = LocalReadingColors.current.bismillah)
    }
    // Passes the current page's surah id, or the last read surah while the index has not loaded.
    IconButton(onClick = remember(onOpenAudioPacks, pagerState, prefs) {
        { openAudioPacks(onOpenAudioPacks, pagerState, prefs, index) }
    }) {
        Icon(Icons.Outlined.FolderZip, stringResource(R.string.audio_packs_title), tint = LocalReadingColors.current.bismillah)
    }
    IconButton(onClick = onOpenBookmarks) {
        Icon(Icons.Outlined.BookmarkBorder, stringResource(R.string.bookmarks_title), tint = LocalReadingColors.current.bismillah)
    }
    // Each step button disables itself at its bound, so minus is off at MIN_FONT_SP and plus is
    // off at MAX_FONT_SP.
    IconButton(onClick = remember(prefs) { { changeFont(prefs, fontSp, -AppPrefs.FONT_STEP) } }, enabled = fontSp.intValue > AppPrefs.MIN_FONT_SP) { Text("−") }
    // Shows the current size between the two step buttons, centred vertically in the row.
    Text(fontSp.intValue.toString(), color = reading.ayahText, style = MaterialTheme.typography.labelLarge, modifier = Modifier.align(Alignment.CenterVertically))
    IconButton(onClick = remember(prefs) { { changeFont(prefs, fontSp, AppPrefs.FONT_STEP) } }, enabled = fontSp.intValue < AppPrefs.MAX_FONT_SP) { Text("+") }
}
