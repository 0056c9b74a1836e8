package com.norvefen.hady.quran

import com.google.gson.annotations.SerializedName

/** JSON shape for one surah. */
internal data class SurahDto(
    val id: Int,
    val name: String,
    val transliteration: String,
    val type: String,
    @SerializedName("total_verses") val totalVerses: Int,
    val verses: List<VerseDto>,
)
