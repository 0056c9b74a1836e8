/*
 * IllegalStateException carrying the surah, ayah and page of an absent ayah.
 */
package com.norvefen.hady.quran

class MissingAyahException(
    val surahId: Int,
    val ayahId: Int,
    val pageNumber: Int,
) : IllegalStateException("آية ناقصة في النص: $surahId:$ayahId (صفحة $pageNumber)")
