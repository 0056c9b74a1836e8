package com.norvefen.hady.tafsir

// Field names match the JSON keys read by Gson: s = surah, a = ayah, t = text.
internal data class TafsirItemDto(
    val s: Int,
    val a: Int,
    val t: String
)
