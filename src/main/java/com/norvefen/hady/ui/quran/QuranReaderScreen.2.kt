package com.norvefen.hady.ui.quran

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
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
import com.norvefen.hady.data.MushafMode
import com.norvefen.hady.quran.AllahHighlight
import com.norvefen.hady.quran.AyahRef
import com.norvefen.hady.quran.MissingAyahException
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository
import com.norvefen.hady.ui.theme.LocalReadingColors
import com.norvefen.hady.ui.theme.amiriQuranFamily
import com.norvefen.hady.ui.theme.quranTextStyle

/**
 * One Madani mushaf page — Arabic verses in an ornamented frame.
 */
@Composable
private fun MadaniPageContent(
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
    val colors = LocalReadingColors.current
    val borderInk = colors.bismillah.copy(alpha = 0.55f)
    val hiddenLabel = stringResource(R.string.hifz_tap_to_reveal)
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Keyed on the page, so moving to another page starts from an empty list instead of showing
    // the previous page's verses while the new ones load.
    var verses by remember(pageNumber) { mutableStateOf<List<Pair<AyahRef, String>>>(emptyList()) }
    var loadError by remember(pageNumber) { mutableStateOf<String?>(null) }
    val measurer = rememberTextMeasurer()
    val pageScroll = rememberScrollState()
    // Ratio of line height to font size, so line spacing scales with any font size chosen below.
    // For example, 56sp over 20sp gives 2.8. If either value is zero or negative, 2.7 is used
    // instead.
    val lineMult =
        if (lineHeightSp > 0f && fontSp > 0) lineHeightSp / fontSp else 2.7f

    // Only MissingAyahException is caught here. It clears the verses and shows its message. Any
    // other exception from pageVerses is not handled here. The scroll resets to the top after
    // every load, whether it succeeded or failed.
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

    val juz = remember(index, pageNumber) {
        // If no juz range contains this page, the header shows juz 1.
        index.juzs.find { pageNumber in it.pageStart..it.pageEnd }?.juz ?: 1
    }
    // Before loading finishes, verses.size is 0, so this result can change once the verses arrive.
    val sparsePage = isSparseMushafPage(pageNumber, verses.size)

    // One styled string for the whole page, not a row per ayah.
    val pageText = remember(
        verses, revealed, bookmarkedKeys, mode, fontSp,
        playingSurah, playingAyah, playingWord, hiddenLabel, index, sparsePage, colors,
    ) {
        buildAnnotatedString {
            // 0 means no surah has been started yet. Any real surah id differs from it, so the
            // first verse always opens a surah block.
            var tcSurah = 0
            verses.forEachIndexed { i, (ref, text) ->
                val key = "${ref.surahId}:${ref.ayahId}"
                val hidden = mode == MushafMode.HIFZ && key !in revealed
                val isPlaying = ref.surahId == playingSurah && ref.ayahId == playingAyah
                val isBookmarked = key in bookmarkedKeys

                if (ref.surahId != tcSurah) {
                    // A blank line separates surahs. It is never added before the first one.
                    if (tcSurah != 0) append("\n\n")
                    // On sparse pages the surah name is drawn by the cartouche above the text, not
                    // inline.
                    if (!sparsePage) {
                        val name = index.surahs.find { it.id == ref.surahId }?.name
                            ?: ref.surahId.toString()
                        withStyle(SpanStyle(color = colors.bismillah, fontFamily = amiriQuranFamily)) {
                            append("﴿ سورة $name ﴾")
                        }
                        append("\n")
                    }
                    // Only an ayah 1 gets a bismillah line, and never for surahs 1 or 9.
                    if (ref.surahId != 1 && ref.surahId != 9 && ref.ayahId == 1) {
                        AllahHighlight.appendStyled(
                            builder = this,
                            text = "بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ",
                            style = SpanStyle(color = colors.bismillah, fontFamily = amiriQuranFamily),
                            allahColor = colors.allah,
                            fontFamily = amiriQuranFamily,
                        )
                        append("\n")
                    }
                    tcSurah = ref.surahId
                }

                // The annotation covers the bookmark mark, the ayah text or hidden label, and the
                // number. A tap on any of them resolves to this ayah. The two-space gap after
                // pop() is not annotated.
                pushStringAnnotation("ayah", key)
                if (isBookmarked) {
                    withStyle(SpanStyle(color = colors.bismillah, fontFamily = amiriQuranFamily)) { append("❖ ") }
                }
                when {
                    // In HIFZ mode an ayah whose key is not in revealed is replaced entirely by
                    // the label.
                    hidden -> withStyle(SpanStyle(color = colors.ayahText, fontFamily = amiriQuranFamily)) {
                        append(hiddenLabel)
                    }
                    // A negative playingWord means no word index is known, so the playing ayah
                    // falls through to the whole-ayah highlight below.
                    isPlaying && playingWord >= 0 -> {
                        // Highlight the word currently being recited.
                        AllahHighlight.appendStyled(
                            builder = this,
                            text = text,
                            style = SpanStyle(
                                color = colors.ayahText,
                                background = colors.bismillah.copy(alpha = 0.08f),
                            ),
                            allahColor = colors.allah,
                            fontFamily = amiriQuranFamily,
                            playingWord = playingWord,
                            playingWordBackground = colors.bismillah.copy(alpha = 0.35f),
                            allahHighlightColor = colors.bismillah,
                        )
                    }
                    else -> {
                        val spanStyle = SpanStyle(
                            color = if (isPlaying) colors.bismillah else colors.ayahText,
                            background = when {
                                // Playing takes precedence over bookmarked when choosing the
                                // background.
                                isPlaying -> colors.bismillah.copy(alpha = 0.28f)
                                isBookmarked -> colors.bismillah.copy(alpha = 0.06f)
                                else -> colors.page.copy(alpha = 0f)
                            },
                        )
                        AllahHighlight.appendStyled(
                            builder = this,
                            text = text,
                            style = spanStyle,
                            allahColor = colors.allah,
                            fontFamily = amiriQuranFamily,
                        )
                    }
                }
                withStyle(SpanStyle(color = colors.ayahNumber, fontFamily = amiriQuranFamily)) {
                    append(" ﴿${ref.ayahId}﴾")
                }
                pop()
                if (i != verses.lastIndex) append("  ")
            }
        }
    }

    val firstSurahName = remember(verses, index) {
        // Empty when the page has no verses or the first surah id has no entry in the index.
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
                            fontFamily = amiriQuranFamily,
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
                            fontFamily = amiriQuranFamily,
                        ),
                    )
                    Text(
                        text = stringResource(R.string.index_page_title, pageNumber),
                        color = colors.bismillah,
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontFamily = amiriQuranFamily,
                        ),
                    )
                }
                MushafOrnamentBand(
                    color = borderInk,
                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                )
                if (sparsePage && firstSurahName.isNotBlank()) {
                    MushafSurahCartouche(name = firstSurahName, colors = colors)
                }
                // Auto-fit: on sparse pages, pick the largest font size (from fontSp up) at which all verses still fit.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    val availWidthPx = constraints.maxWidth
                    val availHeightPx = constraints.maxHeight
                    val pageTextSp =
                        remember(pageText, availWidthPx, availHeightPx, fontSp, sparsePage, lineMult) {
                            // Auto-fit runs only on sparse pages with measured, non-zero bounds
                            // and non-empty text. Otherwise the base size is used.
                            if (availWidthPx <= 0 || availHeightPx <= 0 || pageText.isEmpty() || !sparsePage) {
                                fontSp.toFloat()
                            } else {
                                val minFs = fontSp.toFloat()
                                // Upper bound is 1.55× the base size, clamped to 22..44, but never
                                // below the base size. For example: 20 → 31; 30 → 44; 50 → 50. In
                                // the last case lo equals hi and the search returns 50.
                                val maxFs = (fontSp * 1.55f).coerceIn(22f, 44f).coerceAtLeast(minFs)
                                var lo = minFs
                                var hi = maxFs
                                // If no candidate fits, the result stays at the base size and the
                                // text scrolls.
                                var bestFs = minFs
                                // Each pass halves the range. After 14 passes an 11sp range is
                                // narrowed to under 0.001sp.
                                repeat(14) {
                                    val candidate = (lo + hi) / 2f
                                    val style = quranTextStyle(
                                        sizeSp = candidate.toInt().coerceAtLeast(1),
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
                    // The hint disappears once the user reaches the bottom, or when nothing
                    // overflows.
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
                                            // getOffsetForPosition snaps to the nearest character,
                                            // so taps below the last line are rejected explicitly
                                            // instead of resolving to the final ayah.
                                            if (pos.y > layout.size.height) return null
                                            val offset = layout.getOffsetForPosition(pos)
                                            val item = pageText.getStringAnnotations("ayah", offset, offset)
                                                .firstOrNull()?.item ?: return null
                                            // Keys have the form "surah:ayah". A malformed key
                                            // yields no callback instead of throwing.
                                            val s = item.substringBefore(':').toIntOrNull() ?: return null
                                            val a = item.substringAfter(':').toIntOrNull() ?: return null
                                            return s to a
                                        }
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
                                    sizeSp = pageTextSp.toInt().coerceAtLeast(fontSp),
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
                        // Footer example: page 3 showing 2:6 to 2:16 gives "6–16". Spanning
                        // surahs, it gives "2:141 → 3:5". The range line is omitted when the page
                        // has no verses.
                        append("❁  $pageNumber / ${index.pageCount}  ❁")
                        val firstV = verses.firstOrNull()?.first
                        val lastV = verses.lastOrNull()?.first
                        if (firstV != null && lastV != null) {
                            append("\n")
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
                        fontFamily = amiriQuranFamily,
                    ),
                )
            }
        }
    }
}
