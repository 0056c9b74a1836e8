/*
 * A named hadith collection whose count is read from the hadiths list size.
 */
package com.norvefen.hady.hadith

data class HadithBook(
    val id: String,
    val name: String,
    val note: String,
    val hadiths: List<HadithItem>
) {
    val count: Int
        get() = hadiths.size
}
