package com.norvefen.hady.ui.quran

import androidx.compose.runtime.MutableState
import com.norvefen.hady.data.AppPrefs
import com.norvefen.hady.quran.MushafIndex
import kotlinx.coroutines.flow.FlowCollector

/**
 * Saves the shown page as the last page, marks it as a wird page, and
 * resolves the page's first ayah to a surah name for the title.
 */
internal class QuranReaderScreenPageSync(private val prefs: AppPrefs, private val index: MushafIndex, private val titleSurahState: MutableState<String>) : FlowCollector<Int> {
    override suspend fun emit(pageIndex: Int) {
        val page = pageIndex + 1
        prefs.lastPage = page
        prefs.markWirdPage(page)
        index.page(page)?.ayahs?.firstOrNull()?.let {
            prefs.lastSurahId = it.surahId
            prefs.lastAyahId = it.ayahId
            titleSurahState.value = index.surahs.firstOrNull { s -> s.id == it.surahId }?.name ?: ""
        }
    }
}
