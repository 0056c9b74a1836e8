package com.norvefen.hady.audio

/** The two recording families offered in the reciter picker. */
enum class ReciterStyle {
    /** Plain murattal (ترتيل). */
    TILAWA,
    /** Mujawwad (مجوّد). */
    TAJWEED,
}
