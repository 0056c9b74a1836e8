package com.norvefen.hady.hijri

/** A recurring Islamic occasion anchored to a Hijri (month, day). */
data class IslamicOccasion(
    val id: String,
    val name: String,
    val month: Int,
    val day: Int,
    val note: String = ""
)
