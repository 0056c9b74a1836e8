/*
 * Juz bounds as ayahs and pages; juzOf treats pageStart..pageEnd inclusively.
 */
package com.norvefen.hady.quran

data class JuzInfo(
    val juz: Int,
    val start: AyahRef,
    val end: AyahRef,
    val pageStart: Int,
    val pageEnd: Int,
    val ayahCount: Int,
)
