/*
 * Value-equal pair of surah and ayah ids naming one ayah.
 */
package com.norvefen.hady.quran

data class AyahRef(
    val surahId: Int,
    val ayahId: Int,
)
