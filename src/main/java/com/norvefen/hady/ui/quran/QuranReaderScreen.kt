/*
 * Shows the mushaf reader as a Compose screen. QuranReaderScreen loads the page index and surah
 * list once and keeps all reader state in remembered holders. The helpers above it and the pager
 * content read and write those same holders, together with AppPrefs, BookmarkStore and the
 * playback controller. MadaniPageContent builds each page as one annotated string and tags every
 * ayah with a "surah:ayah" key, so a tap or long press can be traced back to an ayah for playback
 * or bookmarking. The current pager page sets the title and the saved reading position. While
 * muallim mode is playing, a polling loop reads the player's position to choose which word to
 * highlight.
 */
package com.norvefen.hady.ui.quran

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.norvefen.hady.R
import com.norvefen.hady.audio.AudioDownloader
import com.norvefen.hady.audio.AyahIndex
import com.norvefen.hady.audio.AyahPlaybackController
import com.norvefen.hady.audio.AyahWordSplitter
import com.norvefen.hady.audio.OfflineAudioStore
import com.norvefen.hady.audio.QuranAudioPlayer
import com.norvefen.hady.audio.ReciterCatalog
import com.norvefen.hady.audio.WordTimingStore
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.data.BookmarkStore
import com.norvefen.hady.data.MushafMode
import com.norvefen.hady.data.MushafPageStyle
import com.norvefen.hady.quran.AllahHighlight
import com.norvefen.hady.quran.AyahRef
import com.norvefen.hady.quran.MissingAyahException
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.quran.Surah
import com.norvefen.hady.tafsir.TafsirRepository
import com.norvefen.hady.ui.theme.AmiriQuranFamily
import com.norvefen.hady.ui.theme.LocalReadingColors
import com.norvefen.hady.ui.theme.MushafDayReading
import com.norvefen.hady.ui.theme.MushafNightReading
import com.norvefen.hady.ui.theme.quranTextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Rebuilds the whole set from the store each time, as "surahId:ayahId" strings. This format must
 * match the key MadaniPageContent builds for each ayah, or bookmarked ayahs lose their marker and
 * tint.
 */
private fun reloadBookmarks(bookmarks: BookmarkStore, bookmarkedKeys: MutableState<Set<String>>) {
    bookmarkedKeys.value = bookmarks.all().map { "${it.surahId}:${it.ayahId}" }.toSet()
}

/**
 * Toggles the ayah in the store and then reloads the full set instead of editing the set in place,
 * so the UI state mirrors what the store holds after the change.
 */
internal fun toggleBookmark(
    bookmarks: BookmarkStore,
    bookmarkedKeys: MutableState<Set<String>>,
    surahId: Int,
    ayahId: Int,
) {
    bookmarks.toggle(surahId, ayahId)
    reloadBookmarks(bookmarks, bookmarkedKeys)
}

/**
 * Pager pages are 0-based and index pages are 1-based, so currentPage 0 reads index page 1.
 * Returns the surah of that page's first ayah. It falls back to the saved last surah when the
 * index is not loaded yet or the page has no ayahs.
 */
internal fun currentSurahId(
    pagerState: PagerState,
    prefs: AppPrefs,
    index: MutableState<MushafIndex?>,
): Int {
    val pageNumber = pagerState.currentPage + 1
    return index.value?.page(pageNumber)?.ayahs?.firstOrNull()?.surahId ?: prefs.lastSurahId
}

/**
 * Clamps the size before writing both the UI state and the preference, so the two always agree.
 * For example, a +2 step at MAX_FONT_SP leaves the size at MAX_FONT_SP.
 */
internal fun changeFont(
    prefs: AppPrefs,
    fontSp: MutableIntState,
    delta: Int,
) {
    val next = (fontSp.intValue + delta).coerceIn(AppPrefs.MIN_FONT_SP, AppPrefs.MAX_FONT_SP)
    fontSp.intValue = next
    prefs.quranFontSp = next
}

/**
 * Switches mode and saves it in one call, so the chips and the preference stay in step. It also
 * resets any state the new mode cannot use.
 */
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
    mode.value = newMode
    prefs.mushafMode = newMode
    // Entering HIFZ clears every reveal, so all ayahs start hidden again, including those shown on
    // earlier pages.
    if (newMode == MushafMode.HIFZ) {
        revealed.value = emptySet()
    }
    // Only TILAWA and TAJWEED keep audio going. READING and HIFZ stop the controller and zero the
    // playing surah and ayah. That also hides the pause button, which needs playingAyah above 0.
    if (newMode != MushafMode.TILAWA && newMode != MushafMode.TAJWEED) {
        playback.stop()
        isPlaying.value = false
        continuousPlay.value = false
        playingSurah.intValue = 0
        playingAyah.intValue = 0
    }
}

// Surah and ayah of the first ayah on the current page, falling back to the last read position.
private fun currentAyahOnPage(
    pagerState: PagerState,
    prefs: AppPrefs,
    index: MutableState<MushafIndex?>,
): Pair<Int, Int> {
    // Converts the 0-based pager index to the 1-based page number the index uses.
    val pageNumber = pagerState.currentPage + 1
    val first = index.value?.page(pageNumber)?.ayahs?.firstOrNull()
    // Each half falls back on its own, so a missing index gives the saved surah and the saved ayah
    // together.
    return (first?.surahId ?: prefs.lastSurahId) to (first?.ayahId ?: prefs.lastAyahId)
}

/**
 * Prefers the saved last-read position when both parts are above 0. It falls back to the page's
 * first ayah only otherwise. For example, lastSurahId 2 with lastAyahId 0 uses the page.
 */
private fun currentAyah(
    pagerState: PagerState,
    prefs: AppPrefs,
    index: MutableState<MushafIndex?>,
): Pair<Int, Int> = if (prefs.lastSurahId > 0 && prefs.lastAyahId > 0) {
    prefs.lastSurahId to prefs.lastAyahId
} else {
    currentAyahOnPage(pagerState, prefs, index)
}

/**
 * Calls add rather than toggle, then reloads the bookmark set so the page marker appears. The
 * confirmation text goes into audioStatus, which the top bar shows as its status line.
 */
internal fun quickBookmark(
    prefs: AppPrefs,
    bookmarks: BookmarkStore,
    context: Context,
    pagerState: PagerState,
    index: MutableState<MushafIndex?>,
    bookmarkedKeys: MutableState<Set<String>>,
    audioStatus: MutableState<String?>,
) {
    val (surahId, ayahId) = currentAyah(pagerState, prefs, index)
    bookmarks.add(surahId, ayahId)
    reloadBookmarks(bookmarks, bookmarkedKeys)
    audioStatus.value = context.getString(R.string.bookmark_added_quick)
}

/**
 * Works from the saved last-read position only, not from the visible page. If the surah, the verse
 * with that id or its text is missing, the coroutine ends with no share sheet.
 */
internal fun shareCurrentAyah(
    scope: CoroutineScope,
    prefs: AppPrefs,
    repo: QuranRepository,
    context: Context,
) {
    scope.launch {
        val sid = prefs.lastSurahId
        val aid = prefs.lastAyahId
        val surah = repo.getSurah(sid) ?: return@launch
        val verse = surah.verses.firstOrNull { it.id == aid } ?: return@launch
        val text = verse.text ?: return@launch
        val body = context.getString(R.string.share_ayah_body, surah.name, aid, text)
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the receiving app.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
        }
        context.startActivity(
            Intent.createChooser(send, context.getString(R.string.share_ayah))
        )
    }
}

/**
 * One Madani mushaf page — Arabic verses in an ornamented frame.
 */
@Composable
internal fun MadaniPageContent(
    pageNumber: Int,
    index: MushafIndex,
    repo: QuranRepository,
    fontSp: Int,
    lineHeightSp: Float,
    mode: MushafMode,
    revealed: Set<String>,
    playingSurah: Int,
    playingAyah: Int,
    playingWord: Int,
    bookmarkedKeys: Set<String>,
    onToggleBookmark: (surahId: Int, ayahId: Int) -> Unit,
    onAyahClick: (surahId: Int, ayahId: Int) -> Unit,
) {
    // Colors come from the CompositionLocal that QuranReaderScreen provides, so the day or night
    // page style recolors every page without extra parameters.
    val colors = LocalReadingColors.current
    val borderInk = colors.bismillah.copy(alpha = 0.55f)
    val hiddenLabel = stringResource(R.string.hifz_tap_to_reveal)
    // Set by the Text's onTextLayout and read by the tap handler to turn a touch into a character
    // offset. It is null until the first layout, and taps are ignored until then.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Keyed on pageNumber, so a pager slot reused for another page starts empty instead of showing
    // the previous page's verses while loading.
    var verses by remember(pageNumber) { mutableStateOf<List<Pair<AyahRef, String>>>(emptyList()) }
    var loadError by remember(pageNumber) { mutableStateOf<String?>(null) }
    val measurer = rememberTextMeasurer()
    val pageScroll = rememberScrollState()
    // Line height as a multiple of font size, kept fixed while auto-fit changes the size. For
    // example, lineHeightSp 56 with fontSp 28 gives 2.0; 2.7 is used when either input is 0.
    val lineMult =
        if (lineHeightSp > 0f && fontSp > 0) lineHeightSp / fontSp else 2.7f

    // Loads the verses in a coroutine tied to the page. A MissingAyahException empties the page
    // and shows the exception's message instead. The scroll is reset after loading, so a new page
    // opens at the top.
    LaunchedEffect(pageNumber) {
        try {
            verses = repo.pageVerses(pageNumber)
            loadError = null
        } catch (e: MissingAyahException) {
            verses = emptyList()
            loadError = e.message
        }
        pageScroll.scrollTo(0)
    }

    // The first juz whose page range contains this page; 1 when none does.
    val juz = remember(index, pageNumber) {
        index.juzs.find { pageNumber in it.pageStart..it.pageEnd }?.juz ?: 1
    }
    // On a sparse page the surah name moves to a cartouche above the text and the font is
    // auto-fitted below.
    val sparsePage = isSparseMushafPage(pageNumber, verses.size)

    // One styled string for the whole page, not a row per ayah.
    val pageText = remember(
        verses, revealed, bookmarkedKeys, mode, fontSp,
        playingSurah, playingAyah, playingWord, hiddenLabel, index, sparsePage, colors,
    ) {
        buildAnnotatedString {
            // 0 means no surah heading has been added yet, so the first ayah on the page always
            // opens a heading block.
            var currentSurah = 0
            verses.forEachIndexed { i, (ref, text) ->
                val key = "${ref.surahId}:${ref.ayahId}"
                // In HIFZ mode an ayah stays hidden until its key is in revealed; other modes
                // never hide anything.
                val hidden = mode == MushafMode.HIFZ && key !in revealed
                val isPlaying = ref.surahId == playingSurah && ref.ayahId == playingAyah
                val isBookmarked = key in bookmarkedKeys

                // A heading block is added whenever the surah changes. A blank line separates it
                // from the previous surah's last ayah, but none is added at the top of the page.
                // Sparse pages skip the inline name because the cartouche shows it.
                if (ref.surahId != currentSurah) {
                    if (currentSurah != 0) append("\n\n")
                    if (!sparsePage) {
                        val name = index.surahs.find { it.id == ref.surahId }?.name
                            ?: ref.surahId.toString()
                        withStyle(SpanStyle(color = colors.bismillah, fontFamily = AmiriQuranFamily)) {
                            append("﴿ سورة $name ﴾")
                        }
                        append("\n")
                    }
                    // The bismillah line is added only when the surah starts on this page (ayah
                    // 1), and never for surah 1 or 9.
                    if (ref.surahId != 1 && ref.surahId != 9 && ref.ayahId == 1) {
                        AllahHighlight.appendStyled(
                            builder = this,
                            text = "بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ",
                            baseStyle = SpanStyle(color = colors.bismillah, fontFamily = AmiriQuranFamily),
                            allahColor = colors.allah,
                            fontFamily = AmiriQuranFamily,
                        )
                        append("\n")
                    }
                    currentSurah = ref.surahId
                }

                // The annotation covers the bookmark marker, the ayah text and its number, so a
                // tap on any of them resolves to this ayah.
                pushStringAnnotation("ayah", key)
                if (isBookmarked) {
                    withStyle(SpanStyle(color = colors.bismillah, fontFamily = AmiriQuranFamily)) { append("❖ ") }
                }
                when {
                    hidden -> withStyle(SpanStyle(color = colors.ayahText, fontFamily = AmiriQuranFamily)) {
                        append(hiddenLabel)
                    }
                    // Word highlighting applies only when a word index is known (0 or more). The
                    // -1 default falls through to the whole-ayah highlight below.
                    isPlaying && playingWord >= 0 -> {
                        // Highlight the word currently being recited.
                        AllahHighlight.appendStyled(
                            builder = this,
                            text = text,
                            baseStyle = SpanStyle(
                                color = colors.ayahText,
                                background = colors.bismillah.copy(alpha = 0.08f),
                            ),
                            allahColor = colors.allah,
                            fontFamily = AmiriQuranFamily,
                            playingWordIndex = playingWord,
                            playingBg = colors.bismillah.copy(alpha = 0.35f),
                            playingFg = colors.bismillah,
                        )
                    }
                    else -> {
                        // Background priority: playing beats bookmarked. Any other ayah gets a
                        // fully transparent page color.
                        val spanStyle = SpanStyle(
                            color = if (isPlaying) colors.bismillah else colors.ayahText,
                            background = when {
                                isPlaying -> colors.bismillah.copy(alpha = 0.28f)
                                isBookmarked -> colors.bismillah.copy(alpha = 0.06f)
                                else -> colors.page.copy(alpha = 0f)
                            },
                        )
                        AllahHighlight.appendStyled(
                            builder = this,
                            text = text,
                            baseStyle = spanStyle,
                            allahColor = colors.allah,
                            fontFamily = AmiriQuranFamily,
                        )
                    }
                }
                withStyle(SpanStyle(color = colors.ayahNumber, fontFamily = AmiriQuranFamily)) {
                    append(" ﴿${ref.ayahId}﴾")
                }
                pop()
                // Two spaces between ayahs and none after the last. These spaces sit outside any
                // annotation, so a tap on them resolves to no ayah.
                if (i != verses.lastIndex) append("  ")
            }
        }
    }

    // The name of the page's first surah, or empty when the verses are not loaded or the index has
    // no entry for that id. It feeds both the header bar and the sparse-page cartouche.
    val firstSurahName = remember(verses, index) {
        verses.firstOrNull()?.first?.let { r ->
            index.surahs.find { it.id == r.surahId }?.name
        }
    }.orEmpty()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bar.copy(alpha = 0.35f))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 2 dp padding between the outer 2 dp border and the inner 1 dp border insets the
        // inner one, giving the double frame line. Reordering these modifiers would merge or
        // misplace the lines.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(2.dp, borderInk, RoundedCornerShape(4.dp))
                .background(colors.page, RoundedCornerShape(4.dp))
                .padding(2.dp)
                .border(1.dp, borderInk.copy(alpha = 0.4f), RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            MushafCornerOrnaments(
                color = borderInk.copy(alpha = 0.85f),
                modifier = Modifier.fillMaxSize(),
            )
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // Header: juz · surah bar · page
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.index_juz_title, juz),
                        color = colors.bismillah,
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontFamily = AmiriQuranFamily,
                        ),
                    )
                    Text(
                        text = if (firstSurahName.isNotBlank() && !sparsePage) {
                            stringResource(R.string.mushaf_page_surah_bar, firstSurahName)
                        } else {
                            ""
                        },
                        color = colors.bismillah,
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontFamily = AmiriQuranFamily,
                        ),
                    )
                    Text(
                        text = stringResource(R.string.index_page_title, pageNumber),
                        color = colors.bismillah,
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontFamily = AmiriQuranFamily,
                        ),
                    )
                }
                MushafOrnamentBand(
                    color = borderInk,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                )
                if (sparsePage && firstSurahName.isNotBlank()) {
                    MushafSurahCartouche(surahName = firstSurahName, reading = colors)
                }
                // Auto-fit: on sparse pages, pick the largest font size (from fontSp up) at which all verses still fit.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // The box's pixel bounds. The search below measures at this width and compares
                    // the result with this height.
                    val availWidthPx = constraints.maxWidth
                    val availHeightPx = constraints.maxHeight
                    val pageTextSp =
                        remember(pageText, availWidthPx, availHeightPx, fontSp, sparsePage, lineMult) {
                            // Non-sparse pages, empty text and a zero-sized box all skip the
                            // search and use fontSp as it is.
                            if (availWidthPx <= 0 || availHeightPx <= 0 || pageText.isEmpty() || !sparsePage) {
                                fontSp.toFloat()
                            } else {
                                val minFs = fontSp.toFloat()
                                // The upper bound is 1.55 times fontSp, clamped to 22..44 sp but
                                // never below fontSp. For example, fontSp 24 gives 37.2, fontSp 14
                                // gives 22 and fontSp 32 gives 44.
                                val maxFs = (fontSp * 1.55f).coerceIn(22f, 44f).coerceAtLeast(minFs)
                                var lo = minFs
                                var hi = maxFs
                                var bestFs = minFs
                                // Bisection over 14 rounds: a candidate whose measured height fits
                                // becomes the best and raises lo; otherwise it lowers hi. For
                                // 24..37.2 sp the first candidate is 30.6, and the final interval
                                // is under 0.001 sp wide. bestFs starts at fontSp, so if nothing
                                // fits, the page keeps the user's size.
                                repeat(14) {
                                    val candidate = (lo + hi) / 2f
                                    // This style must match the rendered Text's style (font size,
                                    // line multiple and right alignment), or the fit test would
                                    // not predict the real height.
                                    val style = quranTextStyle(
                                        fontSp = candidate.toInt().coerceAtLeast(1),
                                        lineHeightSp = candidate * lineMult,
                                        color = colors.ayahText,
                                    ).copy(textAlign = TextAlign.Right)
                                    val h = measurer.measure(
                                        text = pageText,
                                        style = style,
                                        constraints = Constraints(maxWidth = availWidthPx),
                                    ).size.height
                                    if (h <= availHeightPx) {
                                        bestFs = candidate
                                        lo = candidate
                                    } else {
                                        hi = candidate
                                    }
                                }
                                bestFs
                            }
                        }
                    // True only while more content lies below. The hint goes away once the reader
                    // reaches the bottom or when everything fits.
                    val canScroll = pageScroll.maxValue > 0 && pageScroll.value < pageScroll.maxValue
                    Column(modifier = Modifier.fillMaxSize()) {
                        loadError?.let { err ->
                            Text(
                                text = err,
                                modifier = Modifier.padding(8.dp),
                                color = colors.bismillah,
                            )
                        }
                        if (canScroll) {
                            Text(
                                text = stringResource(R.string.mushaf_scroll_more),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 4.dp),
                                color = colors.bismillah,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .verticalScroll(pageScroll),
                        ) {
                            Text(
                                text = pageText,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .pointerInput(pageText, pageTextSp) {
                                        // Maps a touch position to the "surah:ayah" annotation under it.
                                        fun ayahAt(pos: Offset): Pair<Int, Int>? {
                                            val layout = textLayout ?: return null
                                            // getOffsetForPosition snaps to the nearest character.
                                            // Without this check, a tap in the empty area below
                                            // the last line would hit the last ayah.
                                            if (pos.y > layout.size.height) return null
                                            val offset = layout.getOffsetForPosition(pos)
                                            // Reads only annotations that cover this exact offset,
                                            // so separator spaces and heading text return null.
                                            val item = pageText.getStringAnnotations("ayah", offset, offset)
                                                .firstOrNull()?.item ?: return null
                                            // Splits the "surah:ayah" key back into numbers. A
                                            // malformed part gives null, and the tap is ignored.
                                            val s = item.substringBefore(':').toIntOrNull() ?: return null
                                            val a = item.substringAfter(':').toIntOrNull() ?: return null
                                            return s to a
                                        }
                                        // A tap goes to onAyahClick and a long press to
                                        // onToggleBookmark, each with the resolved surah and ayah.
                                        detectTapGestures(
                                            onTap = { pos ->
                                                ayahAt(pos)?.let { (s, a) -> onAyahClick(s, a) }
                                            },
                                            onLongPress = { pos ->
                                                ayahAt(pos)?.let { (s, a) -> onToggleBookmark(s, a) }
                                            },
                                        )
                                    },
                                style = quranTextStyle(
                                    fontSp = pageTextSp.toInt().coerceAtLeast(fontSp),
                                    lineHeightSp = pageTextSp * lineMult,
                                    color = colors.ayahText,
                                ).copy(textAlign = TextAlign.Right),
                                overflow = TextOverflow.Visible,
                                softWrap = true,
                                onTextLayout = { textLayout = it },
                            )
                        }
                    }
                }
                MushafOrnamentBand(
                    color = borderInk,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                )
                Text(
                    text = buildString {
                        // The page number over the index's page count, framed by ornaments.
                        append("❁  $pageNumber / ${index.pageCount}  ❁")
                        val firstV = verses.firstOrNull()?.first
                        val lastV = verses.lastOrNull()?.first
                        // The range line is left out while the verses are empty or still loading.
                        if (firstV != null && lastV != null) {
                            append("\n")
                            // Within one surah only the ayah numbers are shown, for example
                            // "5–16". Across surahs full references are shown, for example "2:286
                            // → 3:1".
                            if (firstV.surahId == lastV.surahId) {
                                append("${firstV.ayahId}–${lastV.ayahId}")
                            } else {
                                append("${firstV.surahId}:${firstV.ayahId} → ${lastV.surahId}:${lastV.ayahId}")
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.ayahNumber,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontFamily = AmiriQuranFamily,
                    ),
                )
            }
        }
    }
}

// Accessors for the state that MadaniPageContent keeps: the text layout, the loaded verses
// and the load error.
internal fun readTextLayout(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

private fun writeTextLayout(
    state: MutableState<TextLayoutResult?>,
    result: TextLayoutResult?,
) {
    state.value = result
}

private fun readVerses(state: MutableState<List<Pair<AyahRef, String>>>): List<Pair<AyahRef, String>> = state.value

private fun writeVerses(
    state: MutableState<List<Pair<AyahRef, String>>>,
    list: List<Pair<AyahRef, String>>,
) {
    state.value = list
}

private fun readLoadError(state: MutableState<String?>): String? = state.value

private fun writeLoadError(
    state: MutableState<String?>,
    s: String?,
) {
    state.value = s
}

/**
 * A FilterChip tinted with the bismillah shade of the reading colors. It serves both the mode
 * chips and the speed chips.
 */
@Composable
private fun ModeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalReadingColors.current
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors =
            FilterChipDefaults.filterChipColors(
                selectedContainerColor = colors.bismillah.copy(alpha = 0.25f),
                selectedLabelColor = colors.bismillah,
            ),
    )
}

/**
 * The mushaf reader: a pager over the index's pages, opened at [initialPage] (1-based) with
 * [targetSurah]:[targetAyah] as the current ayah (0 means none), with the top bar, the mode chips,
 * the jump and tafsir dialogs and the one-time integrity notice.
 */
@Composable
fun QuranReaderScreen(
    initialPage: Int,
    targetSurah: Int,
    targetAyah: Int,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onHifz: (surahId: Int) -> Unit,
    onAudioPacks: (surahId: Int) -> Unit,
    onBookmarks: () -> Unit,
) {
    // Every holder below is created once here and passed by reference into the helpers, dialogs
    // and pager content, so they all read and write the same values.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { AppPrefs(context) }
    // One repository for the whole reader, so its parsed text and index are reused by every page.
    val repo = remember { QuranRepository(context) }
    val tafsirRepo = remember { TafsirRepository(context) }
    val bookmarks = remember { BookmarkStore(context) }
    val timing = remember { WordTimingStore(context) }
    // The player is kept beside the controller, whose own reference is private, so the word
    // highlight can read its position.
    val player = remember { QuranAudioPlayer() }
    // Built once with the screen's coroutine scope. One OfflineAudioStore instance goes to both
    // the controller and its downloader.
    val playback = remember {
        val store = OfflineAudioStore(context)
        AyahPlaybackController(scope, store, AudioDownloader(store), player)
    }
    // Leaving the reader stops the recitation and releases the MediaPlayer.
    DisposableEffect(playback) { onDispose { playback.stop() } }

    // The day or night choice; it selects which reading colors are provided below.
    val pageStyle = remember { mutableStateOf(prefs.mushafPageStyle) }
    val index = remember { mutableStateOf<MushafIndex?>(null) }
    val allSurahs = remember { mutableStateOf<List<Surah>>(emptyList()) }
    val fontSp = remember { mutableIntStateOf(prefs.quranFontSp) }
    val mode = remember { mutableStateOf(prefs.mushafMode) }
    // The "surah:ayah" keys the reader has uncovered in HIFZ mode, in the same format as the
    // bookmark keys.
    val revealed = remember { mutableStateOf<Set<String>>(emptySet()) }
    val playingSurah = remember { mutableIntStateOf(0) }
    val playingAyah = remember { mutableIntStateOf(0) }
    // -1 means no word is known; 0 would mark the first word of every playing ayah.
    val playingWord = remember { mutableIntStateOf(-1) }
    val isPlaying = remember { mutableStateOf(false) }
    val continuousPlay = remember { mutableStateOf(false) }
    val audioStatus = remember { mutableStateOf<String?>(null) }
    val bookmarkedKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    // When false, the bars collapse to a thin strip that brings them back when tapped.
    val chromeVisible = remember { mutableStateOf(true) }
    val showJump = remember { mutableStateOf(false) }
    val showTafsir = remember { mutableStateOf(false) }
    // Starts visible only if the preference says the notice has not been seen.
    val showIntegrityTip = remember { mutableStateOf(!prefs.seenMushafIntegrity113) }
    val tafsirText = remember { mutableStateOf<String?>(null) }
    val titleSurah = remember { mutableStateOf("") }
    val playbackSpeed = remember { mutableStateOf(prefs.playbackSpeed) }
    val muallim = remember { mutableStateOf(prefs.muallimMode) }
    val muallimRepeats = remember { mutableIntStateOf(prefs.muallimRepeats) }
    val showMoreModes = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. Until index is set, only the page background
    // is drawn; no pager or bars yet.
    LaunchedEffect(Unit) {
        index.value = repo.getIndex()
        allSurahs.value = repo.getSurahs()
        // Absolute ayah numbers (used by some reciters' file names) need the surah lengths.
        AyahIndex.ensure(allSurahs.value)
        reloadBookmarks(bookmarks, bookmarkedKeys)
    }

    // The reciter depends on the current mode, so switching modes can switch the reciter. It is
    // looked up again on every recomposition.
    val reciter = ReciterCatalog.byId(prefs.reciterIdFor(mode.value))
    val reading = if (pageStyle.value == MushafPageStyle.DAY) MushafDayReading else MushafNightReading

    // In muallim mode the word being recited is followed from the player's position.
    val wordSurah = playingSurah.intValue
    val wordAyah = playingAyah.intValue
    // Restarts whenever the playing flag, muallim mode, the playing ayah or the reciter changes,
    // and each restart first clears the word to -1. It continues only while playing in muallim
    // mode with a real ayah. A missing verse text also ends it, leaving no word highlight.
    LaunchedEffect(isPlaying.value, muallim.value, wordSurah, wordAyah, reciter.id) {
        playingWord.intValue = -1
        if (!isPlaying.value || !muallim.value || wordSurah <= 0 || wordAyah <= 0) return@LaunchedEffect
        val words = AyahWordSplitter.words(repo.verseText(wordSurah, wordAyah) ?: return@LaunchedEffect)
        // Word start times are read on the IO dispatcher. The loop below then runs until a key
        // change or leaving the screen cancels the effect.
        val starts = withContext(Dispatchers.IO) { timing.startsMs(reciter.id, wordSurah, wordAyah) }
        while (true) {
            // Every 120 ms, the player's position and duration, together with the start times,
            // choose the word index that MadaniPageContent highlights.
            playingWord.intValue = AyahWordSplitter.wordIndex(words, player.positionMs, player.durationMs, starts)
            delay(120)
        }
    }

    CompositionLocalProvider(LocalReadingColors provides reading) {
        val idx = index.value
        Column(
            Modifier
                .fillMaxSize()
                .background(reading.page),
        ) {
            if (idx != null) {
                // initialPage is 1-based. It is converted and clamped to 0..pageCount-1, so 0
                // opens the first page and a number past the end opens the last. An index with 0
                // pages clamps to 0.
                val pagerState = rememberPagerState(
                    initialPage = (initialPage - 1).coerceIn(0, (idx.pageCount - 1).coerceAtLeast(0)),
                ) { idx.pageCount }
                // snapshotFlow emits the current page at once and again on each change, and every
                // page goes to the sync object. The first flag limits the target override to the
                // opening emission.
                LaunchedEffect(pagerState, idx) {
                    val sync = QuranReaderScreenPageSync(prefs, idx, titleSurah)
                    var first = true
                    snapshotFlow { pagerState.currentPage }.collect { page ->
                        sync.emit(page)
                        // PageSync makes the page's first ayah current; on the page the reader was
                        // opened at, the target ayah stays current instead.
                        val onPage = idx.page(page + 1)?.ayahs.orEmpty()
                            .any { it.surahId == targetSurah && it.ayahId == targetAyah }
                        // This runs after sync.emit, so for the opening page it overrides the
                        // position and title that emit just wrote.
                        if (first && onPage) {
                            prefs.lastSurahId = targetSurah
                            prefs.lastAyahId = targetAyah
                            idx.surahs.firstOrNull { it.id == targetSurah }?.let { titleSurah.value = it.name }
                        }
                        first = false
                    }
                }

                if (chromeVisible.value) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(reading.bar),
                    ) {
                        Text(
                            text = titleSurah.value,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = reading.bismillah,
                            style = MaterialTheme.typography.titleLarge.copy(fontFamily = AmiriQuranFamily),
                        )
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            QuranTopBarActions(
                                playback, onBack, prefs, pagerState, bookmarks, context, scope, repo, tafsirRepo,
                                onAudioPacks, onBookmarks, reading, index, bookmarkedKeys, audioStatus, tafsirText,
                                showTafsir, showJump, pageStyle, chromeVisible, fontSp,
                            )
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Four mode chips. The selected one matches mode.value, and a click
                            // goes through applyMode, so the preference and playback state change
                            // together.
                            listOf(
                                MushafMode.READING to R.string.mode_reading,
                                MushafMode.TILAWA to R.string.mode_tilawa,
                                MushafMode.TAJWEED to R.string.mode_tajweed,
                                MushafMode.HIFZ to R.string.mode_hifz,
                            ).forEach { (m, label) ->
                                ModeChip(stringResource(label), mode.value == m) {
                                    applyMode(prefs, playback, mode, revealed, isPlaying, continuousPlay, playingSurah, playingAyah, m)
                                }
                            }
                            // Toggles the row of extra controls below.
                            Row(
                                Modifier
                                    .clickable { showMoreModes.value = !showMoreModes.value }
                                    .padding(8.dp),
                            ) {
                                QuranModesLabel(reading, showMoreModes)
                            }
                        }
                        if (showMoreModes.value) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState())
                                    .padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                TextButton(onClick = {
                                    // Plays from the current ayah, or the page's first one when none is saved.
                                    val (s, a) = currentAyah(pagerState, prefs, index)
                                    startContinuous(
                                        playback, reciter, index, allSurahs, continuousPlay, muallim, muallimRepeats,
                                        playbackSpeed, context, audioStatus, prefs, scope, playingSurah, playingAyah,
                                        pagerState, isPlaying, s, a,
                                    )
                                }) { Text(stringResource(R.string.audio_play_to_end)) }
                                Text(stringResource(R.string.muallim_toggle), color = reading.ayahText)
                                Switch(checked = muallim.value, onCheckedChange = {
                                    muallim.value = it
                                    prefs.muallimMode = it
                                })
                                if (muallim.value) {
                                    // The controller plays each ayah 1..5 times.
                                    Text(stringResource(R.string.muallim_repeats_label), color = reading.ayahText)
                                    // Shows a minus button, the count, then a plus button, because
                                    // the count Text follows only the minus button. Each press
                                    // clamps to 1..5 and writes both the state and the preference.
                                    listOf(-1, 1).forEach { d ->
                                        TextButton(onClick = {
                                            val n = (muallimRepeats.intValue + d).coerceIn(1, 5)
                                            muallimRepeats.intValue = n
                                            prefs.muallimRepeats = n
                                        }) { Text(if (d < 0) "−" else "+") }
                                        if (d < 0) Text(muallimRepeats.intValue.toString(), color = reading.ayahText)
                                    }
                                }
                                // Picking a speed updates the UI state, the preference and the
                                // live playback speed in one step.
                                listOf(0.75f, 1f, 1.25f).forEach { sp ->
                                    ModeChip("${sp}×", playbackSpeed.value == sp) {
                                        playbackSpeed.value = sp
                                        prefs.playbackSpeed = sp
                                        playback.setSpeed(sp)
                                    }
                                }
                                if (mode.value == MushafMode.HIFZ) {
                                    // Adds the current page's keys to revealed and keeps reveals
                                    // made on other pages.
                                    TextButton(onClick = {
                                        val page = idx.page(pagerState.currentPage + 1)?.ayahs.orEmpty()
                                        revealed.value = revealed.value + page.map { "${it.surahId}:${it.ayahId}" }
                                    }) { Text(stringResource(R.string.hifz_show_all)) }
                                    // Hides every ayah again, on all pages.
                                    TextButton(onClick = { revealed.value = emptySet() }) {
                                        Text(stringResource(R.string.hifz_hide_all))
                                    }
                                }
                                // Hifz setup opens at the surah of the current page's first ayah,
                                // or at the saved surah when the index gives none.
                                TextButton(onClick = { onHifz(currentSurahId(pagerState, prefs, index)) }) {
                                    Text(stringResource(R.string.hifz_start_setup))
                                }
                                TextButton(onClick = onHome) { Text(stringResource(R.string.nav_home)) }
                            }
                        }
                        audioStatus.value?.let {
                            Text(
                                text = it,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                                color = reading.ayahNumber,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                } else {
                    // Full screen: a thin strip at the top brings the bars back.
                    Text(
                        text = stringResource(R.string.fullscreen_tap_top),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { chromeVisible.value = true }
                            .padding(6.dp),
                        color = reading.ayahNumber,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // Each page gets its own QuranReaderScreenPagerContent built from the shared
                    // state holders, invoked with the page index p.
                    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { p ->
                        with(
                            QuranReaderScreenPagerContent(
                                idx, repo, fontSp.intValue * 2.0f, bookmarks, playback, scope, reciter, context,
                                prefs, pagerState, fontSp, mode, revealed, playingSurah, playingAyah, playingWord,
                                bookmarkedKeys, index, continuousPlay, muallim, muallimRepeats, playbackSpeed,
                                audioStatus, isPlaying,
                            ),
                        ) { invoke(p) }
                    }
                    // Pause and resume while an ayah is loaded; Settings can hide this button.
                    if (!prefs.hideReaderFab && playingAyah.intValue > 0) {
                        // The button flips isPlaying itself after calling pause or resume, so the
                        // icon changes with the tap.
                        SmallFloatingActionButton(
                            onClick = {
                                if (isPlaying.value) playback.pause() else playback.resume()
                                isPlaying.value = !isPlaying.value
                            },
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(16.dp),
                        ) {
                            Icon(
                                if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = stringResource(R.string.audio_now_playing),
                            )
                        }
                    }
                }

                // The dialog reports a 1-based page, while scrollToPage takes 0-based and jumps
                // without animation.
                if (showJump.value) {
                    MushafJumpDialog(
                        index = idx,
                        currentPage = pagerState.currentPage + 1,
                        onDismiss = { showJump.value = false },
                    ) { page, _, _ ->
                        scope.launch { pagerState.scrollToPage(page - 1) }
                        // Closes the dialog right away, without waiting for the scroll coroutine.
                        showJump.value = false
                    }
                }
            }
        }

        // Shows whatever tafsirText holds (empty when null) in a scrolling body.
        if (showTafsir.value) {
            AlertDialog(
                onDismissRequest = { showTafsir.value = false },
                confirmButton = { TafsirCloseButton(showTafsir)() },
                title = { Text(stringResource(R.string.tafsir_title)) },
                text = {
                    Text(
                        text = tafsirText.value.orEmpty(),
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    )
                },
            )
        }
        // Composed only while the flag is true, which happens only when the preference was unset
        // at launch.
        if (showIntegrityTip.value) {
            // Shown once: closing it in any way marks it as seen.
            val dismiss = {
                prefs.seenMushafIntegrity113 = true
                showIntegrityTip.value = false
            }
            AlertDialog(
                onDismissRequest = dismiss,
                confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.mushaf_integrity_ok)) } },
                title = { Text(stringResource(R.string.mushaf_integrity_title)) },
                text = { Text(stringResource(R.string.mushaf_integrity_body)) },
            )
        }
    }
}
