package com.norvefen.hady.hadith

/**
 * Property names must equal the JSON keys of hadith/hadith.json, since Gson maps them by name;
 * a missing book or hadith key reads as null.
 */
internal data class HadithItemDto(
    val n: Int,
    val text: String,
    val book: Int?,
    val hadith: Int?,
)
