/*
 * Packs a surah's verses, in order, into budgeted pages and finds the page that holds a given
 * verse.
 */
package com.norvefen.hady.quran

fun Surah.toMushafPages(charsPerPage: Int = 780): List<MushafPage> {
    if (verses.isEmpty()) return emptyList()
    // The request is clamped, so 300 becomes 420.
    val budget = charsPerPage.coerceIn(420, 1400)
    val pages = mutableListOf<MushafPage>()
    var bucket = mutableListOf<Verse>()
    var used = 0

    fun flush() {
        if (bucket.isEmpty()) return
        pages.add(MushafPage(pages.size, bucket.toList()))
        bucket = mutableListOf()
        used = 0
    }

    for (verse in verses) {
        // Cost is text length plus 10: a 90-character verse costs 100.
        val cost = verse.text.length + 10
        if (bucket.isNotEmpty() && used + cost > budget) flush()
        bucket.add(verse)
        used += cost
        // A single long ayah may exceed the budget on its own page — that's fine.
        if (used >= budget && bucket.size > 1 && cost > budget / 2) {
            val last = bucket.removeLast()
            used -= last.text.length + 10
            flush()
            bucket.add(last)
            used = last.text.length + 10
        }
    }
    flush()
    return pages
}

/** Larger mushaf text → fewer characters per page. */
fun mushafCharsBudget(fontSp: Int): Int = when {
    // For example, 32 sp gives 650.
    fontSp >= 38 -> 480
    fontSp >= 34 -> 560
    fontSp >= 30 -> 650
    fontSp >= 26 -> 760
    fontSp >= 22 -> 880
    else -> 980
}

/**
 * An id found on no page yields page 0, not -1.
 */
fun List<MushafPage>.pageIndexOfAyah(ayahId: Int): Int =
    indexOfFirst { page -> page.verses.any { it.id == ayahId } }.coerceAtLeast(0)
