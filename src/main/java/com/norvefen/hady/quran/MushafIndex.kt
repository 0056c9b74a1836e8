/*
 * Resolves ayahs to pages and juzs by linearly scanning the held lists.
 */
package com.norvefen.hady.quran

data class MushafIndex(
    val pageCount: Int,
    val juzCount: Int,
    val pages: List<MadaniPage>,
    val juzs: List<JuzInfo>,
    val surahs: List<SurahIndexInfo>,
) {
    fun pageOf(surahId: Int, ayahId: Int): Int {
        for (p in pages) {
            if (p.ayahs.any { it.surahId == surahId && it.ayahId == ayahId }) {
                return p.page
            }
        }
        // An unlisted ayah gets its surah's first page, or 1 if the surah is unknown.
        val s = surahs.firstOrNull { it.id == surahId }
        return s?.pageStart ?: 1
    }

    fun juzOf(surahId: Int, ayahId: Int): Int {
        val pg = pageOf(surahId, ayahId)
        // First juz whose inclusive page span holds it, else 1.
        return juzs.firstOrNull { pg in it.pageStart..it.pageEnd }?.juz ?: 1
    }

    /**
     * Clamped index: 0 yields the first page, oversized numbers the last.
     */
    fun page(pageNumber: Int): MadaniPage? =
        pages.getOrNull((pageNumber - 1).coerceIn(0, pages.lastIndex))
}
