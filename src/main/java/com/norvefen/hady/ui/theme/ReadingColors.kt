package com.norvefen.hady.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The allah default keeps the word AllahRed even when a palette omits it.
 */
data class ReadingColors(
    val page: Color,          // mushaf page background
    val ayahText: Color,      // Arabic ayah text
    val ayahNumber: Color,    // ayah-end roundel numerals
    val bismillah: Color,     // bismillah / header brush
    val bar: Color,           // top/bottom bar background
    val allah: Color = AllahRed, // the word ٱللَّه — red, in every palette
)
