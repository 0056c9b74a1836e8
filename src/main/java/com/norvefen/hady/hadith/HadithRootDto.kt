/*
 * Gson target for the root object of the bundled hadith asset.
 */
package com.norvefen.hady.hadith

internal data class HadithRootDto(
    val version: Int = 1,
    val source: String = "",
    val disclaimer: String = "",
    val books: List<HadithBookDto>,
)
