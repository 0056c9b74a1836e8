/*
 * Immutable record of one surah's name, type, verse count, and page and juz span.
 */
package com.norvefen.hady.quran

data class SurahIndexInfo(
    val id: Int,
    val name: String,
    val transliteration: String,
    val type: String,
    val totalVerses: Int,
    val pageStart: Int,
    val pageEnd: Int,
    val juzStart: Int,
    val juzEnd: Int
)
