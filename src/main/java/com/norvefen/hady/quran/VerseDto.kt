/*
 * Internal counterpart to Verse with the same id and text fields.
 */
package com.norvefen.hady.quran

internal data class VerseDto(
    val id: Int,
    val text: String
)
