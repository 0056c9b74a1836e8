/*
 * Pairs surah metadata with start and end page numbers and start and end juz numbers.
 */
package com.norvefen.hady.quran

internal data class SurahIndexDto(
    val id: Int,
    val name: String,
    val transliteration: String,
    val type: String,
    val totalVerses: Int,
    val pageStart: Int,
    val pageEnd: Int,
    val juzStart: Int,
    val juzEnd: Int,
)
