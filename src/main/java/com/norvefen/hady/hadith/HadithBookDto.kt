package com.norvefen.hady.hadith

/**
 * Gson does not run this constructor, so the defaults do not apply: a book without a note key
 * reads as a null note, which mapBook turns into "".
 */
internal data class HadithBookDto(
    val id: String,
    val name: String,
    val note: String? = "",
    val count: Int = 0,
    val hadiths: List<HadithItemDto>
)
