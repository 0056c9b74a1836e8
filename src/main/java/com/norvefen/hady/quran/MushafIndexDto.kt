/*
 * Groups the page, juz and surah index lists with their counts.
 */
package com.norvefen.hady.quran

internal data class MushafIndexDto(
    val pageCount: Int,
    val juzCount: Int,
    val pages: List<PageDto>,
    val juzs: List<JuzDto>,
    val surahs: List<SurahIndexDto>,
)
