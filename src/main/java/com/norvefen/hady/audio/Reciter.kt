package com.norvefen.hady.audio

/** A reciter the user can choose, with where its recordings are fetched from. */
data class Reciter(
    val id: String,
    val nameAr: String,
    val style: ReciterStyle,
    val cdn: AudioCdn,
    /** Reciter path segment or edition id on the reciter's CDN. */
    val path: String,
    val bitrate: Int = 128,
)
