package com.norvefen.hady.ui.quran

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.norvefen.hady.R
import com.norvefen.hady.audio.AyahPlaybackController
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.BookmarkStore
import com.norvefen.hady.data.MushafPageStyle
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.tafsir.TafsirRepository
import com.norvefen.hady.ui.theme.LocalReadingColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns the surah shown on the current pager page, or 0 while the index has not loaded.
 */
internal fun currentSurahId(
    pagerState: PagerState,
    prefs: AppPrefs,
    index: androidx.compose.runtime.MutableState<MushafIndex?>,
): Int {
    val realSurah = run {
        // The order matters: coerceIn would throw if totalPages were 0 (max -1 < min 0). Capping
        // first and then raising to 0 gives page 0 in that case.
        val p = pagerState.currentPage.coerceAtMost(prefs.totalPages - 1).coerceAtLeast(0)
        index.value?.globalAyahIndexForPage(p)?.surahId
    } ?: 0
    return realSurah
}

internal fun quickBookmark(
    prefs: AppPrefs,
    bookmarks: BookmarkStore,
    context: android.content.Context,
    pagerState: PagerState,
    index: androidx.compose.runtime.MutableState<MushafIndex?>,
    bookmarkedKeys: androidx.compose.runtime.MutableState<Set<String>>,
    audioStatus: androidx.compose.runtime.MutableState<String?>,
) {
    val p = pagerState.currentPage.coerceAtMost(prefs.totalPages - 1).coerceAtLeast(0)
    // Does nothing, and shows no status, until the index has loaded.
    val (s, i) = index.value?.globalAyahIndexForPage(p) ?: return
    val ayah = AyahCoord(s, i)
    // Toggles the bookmark: tapping an ayah that is already bookmarked removes it.
    if (ayah in bookmarks.ayahBookmarks()) {
        bookmarks.removeAyahBookmark(ayah)
        audioStatus.value = context.getString(R.string.status_bookmark_removed)
    } else {
        bookmarks.addAyahBookmark(ayah)
        audioStatus.value = context.getString(R.string.status_bookmarked_ayah)
    }
    // Rebuilds the keys from the store after the change, so the UI set always matches what the
    // store holds.
    bookmarkedKeys.value = bookmarks.ayahBookmarks().mapTo(HashSet()) { it.key() }
}

internal fun shareCurrentAyah(
    scope: CoroutineScope,
    prefs: AppPrefs,
    repo: QuranRepository,
    context: android.content.Context,
) {
    scope.launch {
        // Shares the last ayah saved in prefs, not the page on screen. A missing surah or ayah
        // shares an empty text plus the suffix.
        val arabic = repo.getSurah(prefs.lastAyahSurah)?.get(prefs.lastAyahIndex)?.arabic.orEmpty()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$arabic\n\n— hady")
        }
        context.startActivity(Intent.createChooser(intent, null))
    }
}

internal fun openTafsir(
    scope: CoroutineScope,
    prefs: AppPrefs,
    tafsirRepo: TafsirRepository,
    context: android.content.Context,
    tafsirText: androidx.compose.runtime.MutableState<String?>,
    showTafsir: androidx.compose.runtime.MutableState<Boolean>,
) {
    scope.launch {
        // The loading text is set first, so a sheet that is already open shows it while the fetch
        // runs.
        tafsirText.value = context.getString(R.string.tafsir_loading)
        // Any failure from getTafsir becomes the "unavailable" message instead of escaping the
        // coroutine.
        tafsirText.value = runCatching {
            tafsirRepo.getTafsir(prefs.lastAyahSurah, prefs.lastAyahIndex)
        }.getOrElse {
            context.getString(R.string.tafsir_unavailable)
        }
        // The sheet opens only after the result or the fallback text is in place.
        showTafsir.value = true
    }
}

internal fun changeFont(
    prefs: AppPrefs,
    fontSp: androidx.compose.runtime.MutableIntState,
    delta: Int,
) {
    // Keeps the size within 18..42. With a step of 2, 40 + 2 gives 42, and a further 42 + 2 stays
    // at 42.
    fontSp.intValue = (fontSp.intValue + delta).coerceIn(18, 42)
    prefs.fontSizeSp = fontSp.intValue
}

internal fun openAudioPacks(
    onOpenAudioPacks: (Int) -> Unit,
    pagerState: PagerState,
    prefs: AppPrefs,
    index: androidx.compose.runtime.MutableState<MushafIndex?>,
) {
    onOpenAudioPacks(currentSurahId(pagerState, prefs, index))
}

internal fun togglePageStyle(prefs: AppPrefs, pageStyle: androidx.compose.runtime.MutableState<MushafPageStyle>) {
    // Any style other than DAY switches to DAY.
    pageStyle.value = if (pageStyle.value == MushafPageStyle.DAY) {
        MushafPageStyle.NIGHT
    } else {
        MushafPageStyle.DAY
    }
    // Saves the new style so it survives leaving the reader.
    prefs.mushafPageStyle = pageStyle.value
}

/**
 * Top-bar actions for the Quran reader. Every icon uses the reading title colour.
 */
@Composable
internal fun RowScope.QuranTopBarActions(
    playback: AyahPlaybackController,
    onBack: () -> Unit,
    prefs: AppPrefs,
    pagerState: PagerState,
    bookmarks: BookmarkStore,
    context: android.content.Context,
    scope: CoroutineScope,
    repo: QuranRepository,
    tafsirRepo: TafsirRepository,
    onOpenAudioPacks: (Int) -> Unit,
    onOpenBookmarks: () -> Unit,
    reading: com.norvefen.hady.ui.theme.ReadingColors,
    index: androidx.compose.runtime.MutableState<MushafIndex?>,
    bookmarkedKeys: androidx.compose.runtime.MutableState<Set<String>>,
    audioStatus: androidx.compose.runtime.MutableState<String?>,
    tafsirText: androidx.compose.runtime.MutableState<String?>,
    showTafsir: androidx.compose.runtime.MutableState<Boolean>,
    showJump: androidx.compose.runtime.MutableState<Boolean>,
    pageStyle: androidx.compose.runtime.MutableState<MushafPageStyle>,
    chromeVisible: androidx.compose.runtime.MutableState<Boolean>,
    fontSp: androidx.compose.runtime.MutableIntState,
) {
    // Playback stops before navigating away, so audio does not keep playing after the reader
    // closes.
    IconButton(onClick = remember(playback, onBack) { { playback.stop(); onBack() } }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = LocalReadingColors.current.title)
    }
    IconButton(onClick = remember(prefs, pagerState, bookmarks, context) { {
        quickBookmark(prefs, bookmarks, context, pagerState, index, bookmarkedKeys, audioStatus)
    } }) {
        Icon(Icons.Outlined.BookmarkAdd, null, tint = LocalReadingColors.current.title)
    }
    IconButton(onClick = remember(scope, prefs, repo, context) { {
        shareCurrentAyah(scope, prefs, repo, context)
    } }) {
        Icon(Icons.Outlined.Share, null, tint = LocalReadingColors.current.title)
    }
    IconButton(onClick = remember(scope, prefs, tafsirRepo, context) { {
        openTafsir(scope, prefs, tafsirRepo, context, tafsirText, showTafsir)
    } }) {
        Icon(Icons.AutoMirrored.Outlined.MenuBook, null, tint = LocalReadingColors.current.title)
    }
    IconButton(onClick = remember { { showJump.value = true } }) {
        Icon(Icons.Outlined.Pin, null, tint = LocalReadingColors.current.title)
    }
    IconButton(onClick = remember(prefs) { { togglePageStyle(prefs, pageStyle) } }) {
        Icon(
            imageVector = if (pageStyle.value == MushafPageStyle.DAY) {
                Icons.Outlined.DarkMode
            } else {
                Icons.Outlined.WbSunny
            },
            contentDescription = null,
            tint = LocalReadingColors.current.title,
        )
    }
    IconButton(onClick = remember { { chromeVisible.value = false } }) {
        Icon(Icons.Outlined.FullscreenExit, null, tint = LocalReadingColors.current.title)
    }
    // Passes the current surah id, which is 0 while the index has not loaded.
    IconButton(onClick = remember(onOpenAudioPacks, pagerState, prefs) {
        { openAudioPacks(onOpenAudioPacks, pagerState, prefs, index) }
    }) {
        Icon(Icons.Outlined.FolderZip, null, tint = LocalReadingColors.current.title)
    }
    IconButton(onClick = onOpenBookmarks) {
        Icon(Icons.Outlined.BookmarkBorder, null, tint = LocalReadingColors.current.title)
    }
    // These enabled limits match the 18..42 clamp in changeFont.
    IconButton(onClick = remember(prefs) { { changeFont(prefs, fontSp, -2) } }, enabled = fontSp.intValue > 18) { Text("−") }
    Text(fontSp.intValue.toString(), color = reading.ayahText, style = MaterialTheme.typography.labelLarge, modifier = Modifier.align(Alignment.CenterVertically))
    IconButton(onClick = remember(prefs) { { changeFont(prefs, fontSp, 2) } }, enabled = fontSp.intValue < 42) { Text("+") }
}
