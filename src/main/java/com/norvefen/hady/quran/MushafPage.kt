package com.norvefen.hady.quran

/** One Mushaf-style page: whole verses grouped until a character budget is reached. */
data class MushafPage(
    val index: Int,
    val verses: List<Verse>,
)
