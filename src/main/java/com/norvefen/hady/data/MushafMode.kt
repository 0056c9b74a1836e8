package com.norvefen.hady.data

/**
 * Mushaf display modes, each value labelled with its Arabic name.
 */
enum class MushafMode {
    READING,   // قراءة
    TILAWA,    // تلاوة
    HIFZ,      // حفظ
    TAJWEED    // تجويد
}
