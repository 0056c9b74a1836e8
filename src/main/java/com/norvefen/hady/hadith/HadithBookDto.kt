package com.norvefen.hady.hadith

/**
 * The note and count defaults cover fields absent from the source data.
 */
private data class HadithBookDto(
    val id: String,
    val name: String,
    val note: String = "",
    val count: Int = 0,
    val hadiths: List<HadithItemDto>
)
