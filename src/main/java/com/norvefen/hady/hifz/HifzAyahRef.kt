package com.norvefen.hady.hifz

/** A resolved verse to memorize. */
data class HifzAyahRef(
    val surahId: Int,
    val surahName: String,
    val ayahId: Int,
    val text: String,
)
