/*
 * Holds every input of one Madani page as fields, so that invoking this object as a composable
 * renders MadaniPageContent with exactly those values.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.runtime.Composable
import com.norvefen.hady.data.MushafMode
import com.norvefen.hady.quran.MushafIndex
import com.norvefen.hady.quran.QuranRepository

internal class MadaniPageContentRecompose(private val pageNumber: Int, private val index: MushafIndex, private val repository: QuranRepository, private val fontSp: Int, private val lineHeightSp: Float, private val mode: MushafMode, private val revealed: Set<String>, private val playingSurah: Int, private val playingAyah: Int, private val playingWord: Int, private val bookmarkedKeys: Set<String>, private val onToggleBookmark: (surahId: Int, ayahId: Int) -> Unit, private val onAyahClick: (surahId: Int, ayahId: Int) -> Unit) {
    @Composable
    operator fun invoke() {
        // Arguments are passed by position, so the field order must match MadaniPageContent's
        // parameters; swapping same-typed values would still compile.
        MadaniPageContent(pageNumber, index, repository, fontSp, lineHeightSp, mode, revealed, playingSurah, playingAyah, playingWord, bookmarkedKeys, onToggleBookmark, onAyahClick)
    }
}
