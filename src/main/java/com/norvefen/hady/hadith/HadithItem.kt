package com.norvefen.hady.hadith

/**
 * One hadith as shown in the app. book and hadith are the edition's own reference, when it has one.
 */
data class HadithItem(
    val number: Int,
    val text: String,
    val book: Int?,
    val hadith: Int?,
)
