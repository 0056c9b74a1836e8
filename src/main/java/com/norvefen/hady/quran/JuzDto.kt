/*
 * Internal juz record with RefDto bounds; JuzInfo carries the same fields.
 */
package com.norvefen.hady.quran

internal data class JuzDto(
    val juz: Int,
    val start: RefDto,
    val end: RefDto,
    val pageStart: Int,
    val pageEnd: Int,
    val ayahCount: Int,
)
