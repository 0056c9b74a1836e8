/*
 * Immutable value holding one verse's numeric id and its text.
 */
package com.norvefen.hady.quran

data class Verse(
    val id: Int,
    val text: String
)
