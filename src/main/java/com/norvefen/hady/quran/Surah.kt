/*
 * Holds one surah's name, type, verse count and its verses.
 */
package com.norvefen.hady.quran

data class Surah(
    val id: Int,
    val name: String,
    val transliteration: String,
    val type: String,
    val totalVerses: Int,
    val verses: List<Verse>,
)
