/*
 * Holds the hadith books together with a source label and a disclaimer.
 */
package com.norvefen.hady.hadith

data class HadithCatalog(
    val source: String,
    val disclaimer: String,
    val books: List<HadithBook>
)
